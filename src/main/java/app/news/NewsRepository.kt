package app.news

import app.ticker.TickerCache
import com.ixmemex.coinbit.network.models.CryptoPanicNews
import crypto.api.ApiProvider
import crypto.api.CryptoCompareApi

class NewsRepository {

    suspend fun getNews(filter: String) : CryptoPanicNews {
        var news : CryptoPanicNews

        // Cached entries are cast unchecked, so a non-news value under this key throws
        // ClassCastException. Fetched news is not written back here.
        if (TickerCache.cache.containsKey(filter)) {
            news = TickerCache.cache[filter] as CryptoPanicNews
        } else {
            val cryptoCompareApi = ApiProvider
                .getCryptoCompareRetrofit()
                .create(CryptoCompareApi::class.java)

            news = cryptoCompareApi.getCryptoPanicNews(
                filter = filter,
                kinds = "important",
                public = true
            )
        }

        return news
    }
}
