/*
 * Calls the market-data API while MarketData runs, which start() and stop() arrange around each
 * test, and checks a daily history reply and the exchange list.
 */
package crypto.api

import kotlinx.coroutines.runBlocking
import marketdata.MarketData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CryptoCompareApiTest {
    @Before fun start() = MarketData.start()
    @After fun stop() = MarketData.stop()

    @Test
    fun endpointsAnswer() = runBlocking {
        val history = api.getCryptoHistoricalData("histoday", "BTC", "USD", 5, 1)
        assertEquals("Success", history.response)
        assertEquals(6, history.data.size)
        assertTrue(history.data.all { it.close > 0 && it.low <= it.high })
        // The exchange list is keyed by id strings, and the entry under "5" must carry the
        // expected Name field.
        val exchanges = api.getExchangesInfo().getAsJsonObject("Data")
        assertEquals("Binance", exchanges.getAsJsonObject("5").get("Name").asString)
    }
}
