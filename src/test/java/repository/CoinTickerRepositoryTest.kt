package repository

import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import com.ixmemex.coinbit.data.database.CoinBitDatabase
import kotlinx.coroutines.runBlocking
import marketdata.MarketData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoinTickerRepositoryTest {
    @Test
    fun getsTickersJoinedWithStoredExchangesThenFromCache() = runBlocking {
        val database = CoinBitDatabase.getInstance(RuntimeEnvironment.getApplication())
        database.writableDatabase.insert("exchange", null, ContentValues().apply {
            put("id", "kraken"); put("name", "Kraken"); put("image", "https://img.example/kraken.png")
        })
        val repository = CoinTickerRepository(database)
        MarketData.start()
        val (tickers, none) = try { repository.getCryptoTickers("bitcoin") to repository.getCryptoTickers("dogwifcoin") } finally { MarketData.stop() }
        // BTC trades on Binance (2 pairs), Kraken (2) and Coinbase (3); only Kraken is stored.
        assertEquals(7, tickers!!.size)
        assertEquals(listOf("USD", "EUR"), tickers.filter { it!!.exchangeImage == "https://img.example/kraken.png" }.map { it!!.target })
        assertEquals(2, tickers.count { it!!.marketName == "Kraken" })
        assertNull(none)
        assertSame(tickers, repository.getCryptoTickers("bitcoin"))
    }
}
