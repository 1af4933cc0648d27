/*
 * A plain HashMap shared app-wide; readers cast values back themselves.
 */
package cache

/** Fetched market data kept for the run: coin tickers by coin name, news by filter. */
object TickerCache {
    val cache = HashMap<String?, Any>()
}
