/*
 * Tests the path from the settings tab's Refresh exchanges button to the exchange table, and on to
 * CoinTickerRepository, which joins tickers with the stored exchange images. Backend and
 * MarketData serve each test. The success test stops MarketData midway to show that a second
 * lookup comes from cache. The failure test stops it before refreshing to show that the old rows
 * survive.
 */
package repository

import android.view.View
import backend.Backend
import com.ixmemex.coinbit.CoinBitApplication
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.data.database.entities.Exchange
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import kotlinx.coroutines.runBlocking
import marketdata.MarketData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings → Refresh exchanges keeps the exchanges that CoinTickerRepository joins the tickers with. */
@RunWith(RobolectricTestRunner::class)
class CoinTickerRepositoryTest {
    /**
     * This is read from the database on every access, so snapshots taken before and after a
     * refresh can differ.
     */
    private val exchanges get() = CoinBitApplication.database.exchangeDao.all

    @Before fun start() { Backend.start(); MarketData.start() }
    @After fun stop() { Backend.stop(); MarketData.stop() }

    /** Taps Refresh exchanges on the settings tab and waits for its spinner to go. */
    private fun refreshExchanges(): HomeActivity2 {
        val home = HomeTabs.open()
        home.selectTab(4)
        waitFor("settings") { home.findViewById<View>(R.id.clRefreshExchanges) != null }
        home.findViewById<View>(R.id.clRefreshExchanges).performClick()
        // The refresh icon becoming visible again marks the end of the request, whether it
        // succeeded or failed.
        waitFor("refreshed") { home.findViewById<View>(R.id.ivRefreshExchanges).visibility == View.VISIBLE }
        return home
    }

    @Test
    fun refreshedExchangesJoinTheTickersThenFromCache() = runBlocking {
        refreshExchanges()
        assertEquals(listOf("Binance", "Coinbase", "Kraken"), exchanges.map { it.name }.sorted())
        val repository = CoinTickerRepository(CoinBitApplication.database)
        // An unknown coin id yields null rather than an empty list.
        val (tickers, none) = repository.getCryptoTickers("bitcoin") to repository.getCryptoTickers("dogwifcoin")
        // BTC trades on Binance (2 pairs), Kraken (2) and Coinbase (3), each with its stored logo.
        assertEquals(7, tickers!!.size)
        // Every ticker's image must equal the one stored for its exchange name, which shows that
        // the join uses the refreshed table.
        assertEquals(exchanges.associate { it.name to it.image }, tickers.associate { it!!.marketName to it.exchangeImage })
        assertEquals("/media/kraken.png", tickers.first { it!!.marketName == "Kraken" }!!.exchangeImage)
        assertNull(none)
        MarketData.stop()
        // With MarketData stopped, getting back the very same list object shows that the second
        // call came from the repository's cache.
        assertSame(tickers, repository.getCryptoTickers("bitcoin"))
    }

    @Test
    fun failedRefreshShowsTheErrorAndKeepsTheExchanges() {
        // A row inserted by hand, standing for exchanges saved by an earlier refresh.
        val kept = Exchange("Kraken", "Kraken", "/media/kraken.png")
        CoinBitApplication.database.exchangeDao.insertAll(listOf(kept))
        val before = exchanges
        MarketData.stop()
        val home = refreshExchanges()
        waitFor("error") {
            HomeTabs.texts(home.window.decorView, com.google.android.material.R.id.snackbar_text) == listOf(home.getString(R.string.problem_try_again_later))
        }
        assertTrue(kept in before)
        assertEquals(before, exchanges)
    }
}
