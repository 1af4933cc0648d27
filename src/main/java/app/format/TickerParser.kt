/*
 * Builds ticker rows from a CoinGecko reply. A missing tickers array gives an empty list, and a
 * null exchange list means no logos.
 */
package app.format

import com.google.gson.JsonObject
import com.ixmemex.coinbit.data.database.entities.Exchange
import com.ixmemex.coinbit.network.models.CryptoTicker

/** Reads CoinGecko's coin tickers, each joined with its stored exchange (by market name). */
object TickerParser {
    fun parseTickers(response: JsonObject, exchanges: MutableList<Exchange>?): MutableList<CryptoTicker?> {
        // When two exchanges share an id, the last one wins.
        val byId = exchanges.orEmpty().associateBy { it.id }
        return response.getAsJsonArray("tickers")?.map { it.asJsonObject }.orEmpty().mapTo(ArrayList<CryptoTicker?>()) { t ->
            val market = t.getAsJsonObject("market")
            // base, target, last, volume, market and its name must be present or the read throws;
            // trade_url may be absent or JSON null.
            CryptoTicker(
                t.get("base").asString, t.get("target").asString, market.get("name").asString,
                t.get("last").asString, t.get("volume").asString,
                t.get("trade_url")?.takeUnless { it.isJsonNull }?.asString,
                byId[market.get("name").asString]?.image
            )
        }
    }
}
