/*
 * Declares the Retrofit endpoints used for coin rankings, prices, history, exchanges and news.
 * Retrofit turns each suspend method into an HTTP GET against the base URL set where the proxy is
 * built. It maps annotated arguments to path segments and query parameters, and parses the body
 * with Gson into a generic JSON tree or a typed model. Most calls share one authorization header
 * and a fixed extraParams default, while the last few reach other hosts by absolute URL.
 */
package crypto.api

import com.ixmemex.coinbit.network.models.CryptoCompareHistoricalResponse
import com.ixmemex.coinbit.network.models.CryptoPanicNews
import com.google.gson.JsonObject
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface CryptoCompareApi {

    /**
     * Callers must pass tsym and limit, and extraParams is sent with its default unless
     * overridden.
     */
    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("top/mktcapfull")
    suspend fun getTopCoinsByMarketCap(
        @Query("tsym") toSym: String,
        @Query("limit") limit: Int,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject



    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("top/totalvolfull")
    suspend fun getTopCoinsByTotalVolume24hours(
        @Query("tsym") toSym: String,
        @Query("limit") limit: Int,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject


    /**
     * Each argument is sent as given, and because ts is a string the caller must format the
     * timestamp.
     */
    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("pricehistorical")
    suspend fun getCoinPriceForTimeStamp(
        @Query("fsym") fsym: String,
        @Query("tsyms") tsyms: String,
        @Query("e") exchange: String,
        @Query("ts") ts: String,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject



    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("all/exchanges")
    suspend fun getExchangeList(
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject

    /**
     * The period argument becomes the whole relative path, so it selects which history endpoint is
     * hit.
     */
    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("{period}")
    suspend fun getCryptoHistoricalData(
        @Path("period") period: String,
        @Query("fsym") fsym: String,
        @Query("tsym") tsym: String,
        @Query("limit") limit: Int,
        @Query("aggregate") aggregate: Int,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): CryptoCompareHistoricalResponse

    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("pricemultifull")
    suspend fun getPricesFull(
        @Query("fsyms") fsyms: String,
        @Query("tsyms") tsyms: String,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject

    /**
     * The trailing slash is part of the relative path, so the request goes to exactly that
     * directory-style URL.
     */
    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("v2/news/")
    suspend fun getTopNewsArticleFromCryptocompare(
        @Query("lang") lang: String,
        @Query("sortOrder") sort: String,
        @Query("extraParams") extra: String = "CoinBit"
    ): JsonObject


    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("top/volumes")
    suspend fun getTopPairsVolume(
        @Query("tsym") toSym: String,
        @Query("limit") limit: Int,
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject

    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("exchanges/general")
    suspend fun getExchangesInfo(
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject





    /**
     * An absolute URL overrides the base URL, and the query arguments are appended after its
     * existing query string. A null currencies value is left out, and no authorization header is
     * sent.
     */
    @GET("https://cryptopanic.com/api/posts/?auth_token=YOUR_CRYPTOPANIC_AUTH_TOKEN")
    suspend fun getCryptoPanicNews(
        @Query("currencies") coinName: String? = null,
        @Query("filter") filter: String,
        @Query("kinds") kinds: String,
        @Query("public") fetchPublicPosts: Boolean
    ): CryptoPanicNews

    /**
     * The coin name fills the path segment of this absolute URL on another host.
     */
    @GET("https://api.coingecko.com/api/v3/coins/{coinName}/tickers")
    suspend fun getCoinTickers(
        @Path("coinName") coinName: String
    ): JsonObject


    @Headers("authorization: Apikey YOUR_CRYPTOCOMPARE_API_KEY")
    @GET("all/coinlist")
    suspend fun getCoinList(
        @Query("extraParams") extraParams: String = "CoinBit"
    ): JsonObject



}
