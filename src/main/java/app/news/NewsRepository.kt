/*
 * Returns important news for a filter, taking it from TickerCache when that key exists and
 * otherwise fetching it through a CryptoCompareApi built from cryptoCompareRetrofit.
 */
package app.news

import cache.TickerCache
import com.ixmemex.coinbit.network.models.CryptoPanicNews
import crypto.api.CryptoCompareApi
import crypto.api.cryptoCompareRetrofit

class NewsRepository {

    suspend fun getNews(filter: String) : CryptoPanicNews {
        var news : CryptoPanicNews

        if (TickerCache.cache.containsKey(filter)) {
            // The cast throws ClassCastException if this key holds another type; fetched results
            // are not cached here.
            news = TickerCache.cache[filter] as CryptoPanicNews
        } else {
            val cryptoCompareApi = cryptoCompareRetrofit
                .create(CryptoCompareApi::class.java)

            news = cryptoCompareApi.getCryptoPanicNews(
                filter = filter,
                kinds = "important",
                fetchPublicPosts = true
            )
        }

        return news
    }
}
