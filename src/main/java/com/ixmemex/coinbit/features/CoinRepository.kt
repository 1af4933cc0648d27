/*
 * Both refreshes share one helper. It starts a new thread for each call, blocks that thread on the
 * suspending load, and posts the outcome to the main looper.
 */
package com.ixmemex.coinbit.features

import android.os.Handler
import android.os.Looper
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.data.database.CoinBitDatabase
import com.ixmemex.coinbit.data.database.entities.Exchange
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Refreshes the market data that the screens' presenters ask for. Each refresh runs off the main
 * thread and reports on the main thread whether it succeeded. The exchanges, with their logos, are
 * kept in the database under their names, which CoinGecko's tickers give as their market's name.
 */
interface CoinRepository {
    fun refreshCoinList(function: (Boolean) -> Unit)
    fun refreshExchangeRates(function: (Boolean) -> Unit)

    companion object {
        // Uses the shared database from CoinBitApplication, opening it on first use.
        operator fun invoke(app: CoinBitApplication): CoinRepository = invoke(CoinBitApplication.database)

        operator fun invoke(database: CoinBitDatabase): CoinRepository = object : CoinRepository {
            private fun refresh(function: (Boolean) -> Unit, load: suspend () -> Unit) {
                thread {
                    // Any Exception from the load, including a malformed reply, becomes false; an
                    // Error is not caught and ends the thread.
                    val ok = try { runBlocking { load() }; true } catch (e: Exception) { false }
                    // Posting to the main looper lets callbacks touch views directly.
                    Handler(Looper.getMainLooper()).post { function(ok) }
                }
            }

            override fun refreshCoinList(function: (Boolean) -> Unit) =
                refresh(function) { crypto.api.api.getCoinList() }

            override fun refreshExchangeRates(function: (Boolean) -> Unit) =
                refresh(function) {
                    // Each value under Data is one exchange object. For {"Data": {"k": {"Name":
                    // "Ex1", "LogoUrl": "/a.png"}}} this stores Exchange("Ex1", "Ex1", "/a.png").
                    // A missing Data object throws, which the helper turns into false.
                    val exchanges = crypto.api.api.getExchangesInfo().getAsJsonObject("Data").entrySet().map { it.value.asJsonObject }
                    database.exchangeDao.insertAll(exchanges.map { Exchange(it.get("Name").asString, it.get("Name").asString, it.get("LogoUrl")?.asString) })
                }
        }
    }
}
