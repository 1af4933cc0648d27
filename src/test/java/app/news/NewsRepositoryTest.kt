/*
 * Checks NewsRepository.getNews against MarketData. A filtered fetch returns a nonempty result
 * whose count matches its list and which is smaller than all posts. The call does not fill
 * TickerCache itself, but once the cache holds a result for that filter, the very same object is
 * returned.
 */
package app.news

import cache.TickerCache
import kotlinx.coroutines.runBlocking
import marketdata.MarketData
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsRepositoryTest {
    @Test
    fun getsNewsForFilterAndServesWhatIsCached() = runBlocking {
        val repository = NewsRepository()
        MarketData.start()
        // MarketData is stopped in finally, so a failing fetch still shuts it down before the
        // cached call.
        val news = try { repository.getNews("important") } finally { MarketData.stop() }
        assertTrue(news.count > 0 && news.count == news.results.size)
        // Fewer results than posts shows that the "important" filter actually filtered.
        assertTrue(news.count < MarketData.data.getJSONArray("posts").length())
        assertFalse(TickerCache.cache.containsKey("important"))
        TickerCache.cache["important"] = news
        // The stand-in is stopped: the second call can only come from the cache.
        assertSame(news, repository.getNews("important"))
    }
}
