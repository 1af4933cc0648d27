/*
 * Serves tickers for a name from the shared TickerCache map when the name is already there;
 * otherwise it fetches them through api, parses them against the exchanges read from the database,
 * and caches non-empty results.
 */
package repository

import app.format.TickerParser
import cache.TickerCache
import com.ixmemex.coinbit.data.database.CoinBitDatabase
import com.ixmemex.coinbit.data.database.entities.Exchange
import com.ixmemex.coinbit.network.models.CryptoTicker
import crypto.api.api

class CoinTickerRepository (private val database: CoinBitDatabase?) {
    private suspend fun loadExchanges(): MutableList<Exchange>? {
        return database?.exchangeDao?.all
    }

    suspend fun getCryptoTickers(name: String?): MutableList<CryptoTicker?>? {
        if(TickerCache.cache.containsKey(name)) return TickerCache.cache[name] as MutableList<CryptoTicker?>?
        val exchanges = loadExchanges()
        val tickers = TickerParser.parseTickers(api.getCoinTickers(name!!), exchanges)
        // An empty parse yields null and is not cached, so the next call for that name fetches
        // again.
        return if (tickers.isEmpty())
            null
        else
        {
            TickerCache.cache[name] = tickers
            tickers
        }
    }
}
