package com.ixmemex.coinbit.features.deeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.exchangesearch.ExchangeSearchActivity
import com.ixmemex.coinbit.features.tutorial.TutorialActivity
import com.ixmemex.coinbit.features.webView.LocalWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

/** The deep link, tutorial, web view and exchange search screens, each from its own intent. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className
    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun deepLinkOpensHome() {
        val screen = Robolectric.buildActivity(DeeplinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.firstsite.example/dl?taskId=1"))).setup().get()
        assertEquals(HomeActivity2::class.java.name, nextStarted())
        assertTrue(screen.isFinishing)
    }

    @Test fun tutorialPagesThroughToHome() {
        val screen = Robolectric.buildActivity(TutorialActivity::class.java, TutorialActivity.buildLaunchIntent(app)).setup().visible().get()
        repeat(6) {
            screen.findViewById<View>(R.id.clNextButton).performClick()
            idle(2_000)
        }
        assertEquals(HomeActivity2::class.java.name, nextStarted())
    }

    @Test fun webViewShowsThePage() {
        val screen = Robolectric.buildActivity(LocalWebView::class.java, LocalWebView.createIntent(app)).setup().get()
        assertEquals("https://www.sample-site.example/index.html", shadowOf(screen.findViewById<WebView>(R.id.localWebView)).lastLoadedUrl)
    }

    @Test fun exchangeSearchFiltersAndReturnsTheChoice() {
        val intent = ExchangeSearchActivity.createIntent(app, arrayListOf("Binance", "Kraken", "Bitstamp"), "Exchange")
        val screen = Robolectric.buildActivity(ExchangeSearchActivity::class.java, intent).setup().visible().get()
        screen.findViewById<EditText>(R.id.view_search_box).setText("bi")
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.view_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        assertEquals(listOf("Binance", "Bitstamp"), rows.map { it.text.toString() })
        rows[1].performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Bitstamp", ExchangeSearchActivity.getSearchResult(shadowOf(screen).resultIntent))

        val other = Robolectric.buildActivity(ExchangeSearchActivity::class.java, intent).setup().get()
        other.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(other.isFinishing)
    }
}
