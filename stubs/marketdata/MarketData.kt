// Stands in for the market-data APIs that crypto.api.CryptoCompareApi calls: CryptoCompare's
// min-api (https://min-api.cryptocompare.com/data/...), CryptoPanic's posts
// (https://cryptopanic.com/api/posts/) and CoinGecko's tickers
// (https://api.coingecko.com/api/v3/coins/{id}/tickers), in their published reply shapes, served on
// loopback through backend.Loopback. Replies are computed from the request's parameters and
// data.json beside this file (coins with price, supply, 24 h change and volume, exchanges with
// their pairs, news articles, posts); a coin's past prices follow price × (1 + swing% × sin(days)).
package marketdata

import backend.Loopback
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.sin

object MarketData {
    val data by lazy { JSONObject(File(System.getProperty("user.dir"), "stubs/marketdata/data.json").readText()) }
    private val paths = listOf("/data/", "/api/posts/", "/api/v3/coins/")

    fun start() {
        Loopback.add("/data/") { ex -> Loopback.json(cryptoCompare(ex.requestURI.path.removePrefix("/data/").trimEnd('/'), Loopback.fields(ex.requestURI.rawQuery))) }
        Loopback.add("/api/posts/") { ex -> val q = Loopback.fields(ex.requestURI.rawQuery)
            if (q["auth_token"].isNullOrEmpty()) Loopback.json(JSONObject().put("status", "Incomplete").put("info", "Auth token required"), 401) else Loopback.json(posts(q)) }
        Loopback.add("/api/v3/coins/") { ex -> tickers(ex.requestURI.path.removePrefix("/api/v3/coins/").substringBefore("/"), Loopback.fields(ex.requestURI.rawQuery)) }
    }

    fun stop() = paths.forEach(Loopback::remove)

    private fun list(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun coin(sym: String?) = list("coins").firstOrNull { it.getString("symbol").equals(sym, true) }
    private val now get() = System.currentTimeMillis() / 1000

    /** USD value of one unit of a quote currency or coin, or null if unknown. */
    private fun usd(sym: String): Double? = data.getJSONObject("quotes").optDouble(sym.uppercase()).takeUnless { it.isNaN() } ?: coin(sym)?.getDouble("price")

    /** Price of [c] in USD at time [ts] (seconds); now gives the current price. */
    private fun priceAt(c: JSONObject, ts: Long) = c.getDouble("price") * (1 + c.getDouble("swing") / 100 * sin((ts - now) / 86400.0))

    private fun error(msg: String) = JSONObject().put("Response", "Error").put("Message", msg).put("Type", 1).put("Data", JSONObject())

    private fun cryptoCompare(path: String, q: Map<String, String>): JSONObject = when (path) {
        "top/mktcapfull", "top/totalvolfull" -> {
            val tsym = q["tsym"] ?: "USD"
            if (usd(tsym) == null) error("tsym $tsym does not exist") else {
                val key: (JSONObject) -> Double = if (path == "top/mktcapfull") { c -> c.getDouble("price") * c.getDouble("supply") } else { c -> c.getDouble("price") * c.getDouble("volume24") }
                val top = list("coins").sortedByDescending(key).take(q["limit"]?.toIntOrNull() ?: 10)
                JSONObject().put("Message", "Success").put("Type", 100).put("MetaData", JSONObject().put("Count", list("coins").size))
                    .put("Data", JSONArray(top.map { c -> JSONObject().put("CoinInfo", coinInfo(c))
                        .put("RAW", JSONObject().put(tsym, raw(c, tsym))).put("DISPLAY", JSONObject().put(tsym, display(raw(c, tsym)))) }))
            }
        }
        "pricemultifull" -> {
            val tsyms = q["tsyms"].orEmpty().split(",").filter { usd(it) != null }
            val coins = q["fsyms"].orEmpty().split(",").mapNotNull { coin(it) }
            if (coins.isEmpty() || tsyms.isEmpty()) error("fsyms or tsyms not found") else JSONObject()
                .put("RAW", JSONObject().apply { coins.forEach { c -> put(c.getString("symbol"), JSONObject().apply { tsyms.forEach { put(it, raw(c, it)) } }) } })
                .put("DISPLAY", JSONObject().apply { coins.forEach { c -> put(c.getString("symbol"), JSONObject().apply { tsyms.forEach { put(it, display(raw(c, it))) } }) } })
        }
        "pricehistorical" -> {
            val c = coin(q["fsym"]); val e = q["e"].orEmpty()
            val listed = e == "" || e.equals("CCCAGG", true) || list("exchanges").any { it.getString("name").equals(e, true) && it.getJSONObject("pairs").has(c?.getString("symbol") ?: "") }
            if (c == null || !listed) error("${q["fsym"]} is not traded on ${e.ifEmpty { "CCCAGG" }}") else {
                val ts = q["ts"]?.toLongOrNull() ?: now
                JSONObject().put(c.getString("symbol"), JSONObject().apply { q["tsyms"].orEmpty().split(",").forEach { t -> usd(t)?.let { put(t, priceAt(c, ts) / it) } } })
            }
        }
        "histoday", "histohour", "histominute" -> {
            val c = coin(q["fsym"]); val to = usd(q["tsym"] ?: "USD")
            if (c == null || to == null) error("fsym or tsym not found") else {
                val step = mapOf("histoday" to 86400L, "histohour" to 3600L, "histominute" to 60L)[path]!! * (q["aggregate"]?.toLongOrNull() ?: 1)
                val end = now / step * step
                // Each candle's high and low are only its open and close, and its volume is the 24
                // h volume spread evenly over time; CryptoCompare reports the real range and
                // traded volume of each period.
                val points = ((q["limit"]?.toIntOrNull() ?: 30) downTo 0).map { i ->
                    val t = end - i * step; val close = priceAt(c, t) / to; val open = priceAt(c, t - step) / to
                    JSONObject().put("time", t).put("open", open).put("close", close).put("high", maxOf(open, close)).put("low", minOf(open, close))
                        .put("volumefrom", c.getDouble("volume24") * step / 86400).put("volumeto", c.getDouble("volume24") * step / 86400 * close)
                }
                JSONObject().put("Response", "Success").put("Type", 100).put("Aggregated", (q["aggregate"] ?: "1") != "1")
                    .put("TimeFrom", points.first().getLong("time")).put("TimeTo", end).put("Data", JSONArray(points))
            }
        }
        "all/exchanges" -> JSONObject().apply { list("exchanges").forEach { x -> put(x.getString("name"), x.getJSONObject("pairs")) } }
        "exchanges/general" -> JSONObject().put("Response", "Success").put("Message", "").put("Data", JSONObject().apply { list("exchanges").forEach { x ->
            put(x.getString("id"), JSONObject().put("Id", x.getString("id")).put("Name", x.getString("name")).put("Url", x.getString("url"))
                .put("LogoUrl", "/media/${x.getString("gecko")}.png").put("Country", x.getString("country")).put("Grade", x.getString("grade"))
                .put("GradePoints", x.getDouble("gradePoints")).put("ItemType", JSONArray().put("Cryptocurrency"))) } })
        "all/coinlist" -> JSONObject().put("Response", "Success").put("Message", "Coin list succesfully returned!").put("Data", JSONObject().apply {
            list("coins").forEachIndexed { i, c -> put(c.getString("symbol"), coinInfo(c).put("Symbol", c.getString("symbol")).put("CoinName", c.getString("name"))
                .put("TotalCoinsMined", c.getDouble("supply")).put("SortOrder", "${i + 1}")) } })
        "top/volumes" -> JSONObject().put("Response", "Success").put("Data", JSONArray(list("coins")
            .sortedByDescending { it.getDouble("price") * it.getDouble("volume24") }.take(q["limit"]?.toIntOrNull() ?: 10).map { c ->
                JSONObject().put("SYMBOL", c.getString("symbol")).put("SUPPLY", c.getDouble("supply")).put("FULLNAME", "${c.getString("name")} (${c.getString("symbol")})")
                    .put("NAME", c.getString("name")).put("ID", c.getString("ccId")).put("VOLUME24HOURTO", c.getDouble("volume24") * c.getDouble("price") / (usd(q["tsym"] ?: "USD") ?: 1.0)) }))
        "v2/news" -> {
            val lang = q["lang"] ?: "EN"
            val news = list("news").filter { it.getString("lang").equals(lang, true) }
                .let { n -> if (q["sortOrder"] == "popular") n.sortedByDescending { it.getInt("upvotes") } else n.sortedBy { it.getInt("hoursAgo") } }
            JSONObject().put("Type", 100).put("Message", "News list successfully returned").put("Promoted", JSONArray()).put("HasWarning", false)
                .put("Data", JSONArray(news.map { n -> JSONObject().put("id", n.getString("id")).put("guid", "https://${n.getString("source")}.example/${n.getString("id")}")
                    .put("published_on", now - n.getInt("hoursAgo") * 3600L).put("imageurl", "https://images.cryptocompare.com/news/default/${n.getString("source")}.png")
                    .put("title", n.getString("title")).put("url", "https://${n.getString("source")}.example/${n.getString("id")}").put("source", n.getString("source"))
                    .put("body", n.getString("body")).put("tags", "").put("categories", n.getString("categories")).put("upvotes", "${n.getInt("upvotes")}")
                    .put("downvotes", "0").put("lang", n.getString("lang"))
                    .put("source_info", JSONObject().put("name", n.getString("sourceName")).put("lang", n.getString("lang")).put("img", "")) }))
        }
        else -> error("path does not exist")
    }

    private fun coinInfo(c: JSONObject) = JSONObject().put("Id", c.getString("ccId")).put("Name", c.getString("symbol")).put("FullName", c.getString("name"))
        .put("Internal", c.getString("symbol")).put("ImageUrl", "/media/${c.getString("symbol").lowercase()}.png").put("Url", "/coins/${c.getString("symbol").lowercase()}/overview")

    private fun raw(c: JSONObject, tsym: String): JSONObject {
        val p = c.getDouble("price") / usd(tsym)!!
        // TOTALVOLUME24H repeats VOLUME24HOUR and LASTUPDATE is always the current second;
        // CryptoCompare gives total volume over all markets and the time of the last trade.
        return JSONObject().put("TYPE", "5").put("MARKET", "CCCAGG").put("FROMSYMBOL", c.getString("symbol")).put("TOSYMBOL", tsym).put("PRICE", p)
            .put("CHANGEPCT24HOUR", c.getDouble("change24")).put("CHANGE24HOUR", p - p / (1 + c.getDouble("change24") / 100))
            .put("VOLUME24HOUR", c.getDouble("volume24")).put("VOLUME24HOURTO", c.getDouble("volume24") * p)
            .put("TOTALVOLUME24H", c.getDouble("volume24")).put("TOTALVOLUME24HTO", c.getDouble("volume24") * p)
            .put("SUPPLY", c.getDouble("supply")).put("MKTCAP", c.getDouble("supply") * p).put("LASTUPDATE", now)
    }

    /** The same fields as text, e.g. "$ 64,000.00" (CryptoCompare's DISPLAY block). */
    private fun display(raw: JSONObject): JSONObject {
        val sign = mapOf("USD" to "$", "EUR" to "€", "GBP" to "£")[raw.getString("TOSYMBOL")] ?: raw.getString("TOSYMBOL")
        fun money(v: Double) = "$sign " + if (v >= 1) String.format("%,.2f", v) else String.format("%.8f", v).trimEnd('0')
        return JSONObject().put("FROMSYMBOL", raw.getString("FROMSYMBOL")).put("TOSYMBOL", sign).put("MARKET", "CryptoCompare Index")
            .put("PRICE", money(raw.getDouble("PRICE"))).put("CHANGEPCT24HOUR", String.format("%.2f", raw.getDouble("CHANGEPCT24HOUR")))
            .put("CHANGE24HOUR", money(raw.getDouble("CHANGE24HOUR"))).put("MKTCAP", money(raw.getDouble("MKTCAP")))
            .put("VOLUME24HOURTO", money(raw.getDouble("VOLUME24HOURTO"))).put("SUPPLY", "${raw.getString("FROMSYMBOL")} " + String.format("%,.0f", raw.getDouble("SUPPLY")))
    }

    /** CryptoPanic: posts on any of `currencies`, narrowed by `filter` (rising, hot, bullish, bearish, important, saved, lol). */
    private fun posts(q: Map<String, String>): JSONObject {
        val cur = q["currencies"].orEmpty().split(",").filter { it != "" }.map { it.uppercase() }
        val votes = { p: JSONObject, k: String -> p.getJSONObject("votes").getInt(k) }
        var found = list("posts").filter { p -> cur.isEmpty() || (0 until p.getJSONArray("currencies").length()).any { p.getJSONArray("currencies").getString(it) in cur } }
        found = when (q["filter"]) {
            "important", "saved", "lol" -> found.filter { votes(it, q["filter"]!!) > 0 }
            "bullish" -> found.filter { votes(it, "positive") > votes(it, "negative") }
            "bearish" -> found.filter { votes(it, "negative") > votes(it, "positive") }
            "rising" -> found.filter { it.getInt("hoursAgo") < 24 }
            "hot" -> found.sortedByDescending { votes(it, "positive") + votes(it, "liked") + votes(it, "comments") }
            else -> found.sortedBy { it.getInt("hoursAgo") }
        }
        if (q["kind"] == "news" || q["kind"] == "media") found = found.filter { it.getString("kind") == q["kind"] }
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // next and previous are always null, so every match arrives in one reply; CryptoPanic
        // pages its results and links the following page in next.
        return JSONObject().put("count", found.size).put("next", JSONObject.NULL).put("previous", JSONObject.NULL).put("results", JSONArray(found.map { p ->
            val at = iso.format(Date((now - p.getInt("hoursAgo") * 3600L) * 1000))
            JSONObject().put("kind", p.getString("kind")).put("domain", p.getString("domain")).put("title", p.getString("title")).put("published_at", at).put("created_at", at)
                .put("source", JSONObject().put("title", p.getString("source")).put("region", "en").put("domain", p.getString("domain")).put("path", JSONObject.NULL))
                .put("slug", p.getString("title").lowercase().replace(Regex("[^a-z0-9]+"), "-")).put("id", p.getInt("id"))
                .put("url", "https://cryptopanic.com/news/${p.getInt("id")}/").put("votes", p.getJSONObject("votes"))
                .put("currencies", JSONArray((0 until p.getJSONArray("currencies").length()).map { i -> coin(p.getJSONArray("currencies").getString(i))!!.let { c ->
                    JSONObject().put("code", c.getString("symbol")).put("title", c.getString("name")).put("slug", c.getString("id")).put("url", "https://cryptopanic.com/news/${c.getString("id")}/") } }))
        }))
    }

    /** CoinGecko: the coin's tickers, one per exchange pair, optionally only `exchange_ids`, 100 a `page`. */
    private fun tickers(id: String, q: Map<String, String>): Triple<Int, String, ByteArray> {
        val c = list("coins").firstOrNull { it.getString("id") == id } ?: return Loopback.json(JSONObject().put("error", "coin not found"), 404)
        val only = q["exchange_ids"]?.split(",")
        val sym = c.getString("symbol")
        val pairs = list("exchanges").filter { only == null || it.getString("gecko") in only }.flatMap { x ->
            x.getJSONObject("pairs").optJSONArray(sym)?.let { t -> (0 until t.length()).map { x to t.getString(it) } } ?: emptyList() }
        // All three ticker timestamps are the reply's own time, not when each market last traded
        // or was fetched as CoinGecko reports.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        // Every pair gets the coin's single USD price converted and an equal share of its 24 h
        // volume, with trust_score, is_anomaly and is_stale fixed; CoinGecko reports each market's
        // own figures.
        val list = pairs.drop((page - 1) * 100).take(100).map { (x, target) ->
            val price = c.getDouble("price"); val vol = c.getDouble("volume24") / pairs.size
            val conv = { v: Double -> JSONObject().put("btc", v / usd("BTC")!!).put("eth", v / usd("ETH")!!).put("usd", v) }
            JSONObject().put("base", sym).put("target", target).put("market", JSONObject().put("name", x.getString("name")).put("identifier", x.getString("gecko"))
                .put("has_trading_incentive", false)).put("last", price / usd(target)!!).put("volume", vol)
                .put("converted_last", conv(price)).put("converted_volume", conv(vol * price)).put("trust_score", "green")
                .put("bid_ask_spread_percentage", data.getJSONObject("spread").getDouble(x.getString("gecko"))).put("timestamp", iso).put("last_traded_at", iso)
                .put("last_fetch_at", iso).put("is_anomaly", false).put("is_stale", false).put("trade_url", "${x.getString("url")}/trade/$sym-$target")
                .put("token_info_url", JSONObject.NULL).put("coin_id", id)
        }
        return Loopback.json(JSONObject().put("name", c.getString("name")).put("tickers", JSONArray(list)))
    }
}
