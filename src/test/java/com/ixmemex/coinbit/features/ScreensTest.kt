/*
 * Covers screens and services that run without Backend. These are the reminder service Launch3
 * starts, push handling in MyFirebaseMessagingService, and the deep link, tutorial, web view and
 * exchange search activities. Each test builds its activity or service with Robolectric, then
 * reads what was posted, started or returned through the shadows.
 */
package com.ixmemex.coinbit.features

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.account.CallApiTask
import app.account.RewardDialogUtil
import com.google.firebase.messaging.RemoteMessage
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.deeplink.DeeplinkActivity
import com.ixmemex.coinbit.features.exchangesearch.ExchangeSearchActivity
import com.ixmemex.coinbit.features.launch3.Launch3
import com.ixmemex.coinbit.features.tutorial.TutorialActivity
import com.ixmemex.coinbit.features.webView.LocalWebView
import com.ixmemex.coinbit.network.messaging.MyFirebaseMessagingService
import com.ixmemex.coinbit.network.messaging.MyWorker
import com.ixmemex.coinbit.utils.notification.NotificationService
import dialogs.ActivityErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Timer
import java.util.TimerTask

/** The reminder service, push messages, and the deep link, tutorial, web view and search screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, because Robolectric sets up a new application for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on each use, so it reflects the notifications active at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pops the next started activity and gives its class name, or null when nothing was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test fun launchStartsReminderServiceWhichNotifiesAfterADayWithoutCalls() {
        val launch = Robolectric.buildActivity(Launch3::class.java).setup().get()
        // no backend runs: the launch's API call fails; its answer is the error dialog
        HomeTabs.waitFor("launch's call") { launch.supportFragmentManager.fragments.any { it is ActivityErrorDialog } }
        // Launch3 must have started NotificationService, and the service is built from that same
        // intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1)
        // Reads a private field of the running service by reflection, such as its TimerTask or its
        // Timer.
        fun <T> field(name: String) = NotificationService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service.get()) as T
        // a tick of the service's timer, run here instead of waiting for its real delay
        val tick = { field<TimerTask>("timerTask").run(); idle() }
        tick() // the launch's API call was just now: no reminder yet
        assertTrue(notifications.isEmpty())
        // Moves the last call back 23 h 1 min, which is 82 860 s; at that age a tick posts the
        // reminder.
        CallApiTask.lastCallTime -= Duration.ofHours(23).plusMinutes(1).seconds // the app's clock is the wall clock: date that call a day back
        tick()
        val posted = notifications.single()
        // The reminder goes to COINBIT_NOTIFICATION, while the sound check below is on
        // COINBIT_REWARDS.
        assertEquals("COINBIT_NOTIFICATION", posted.channelId)
        assertEquals(app.getString(R.string.shib_coins_waiting), posted.extras.getString("android.title"))
        // The reminder's content intent opens HomeActivity2.
        assertEquals(HomeActivity2::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        val rewards = app.getSystemService(NotificationManager::class.java).getNotificationChannel("COINBIT_REWARDS")
        // The rewards channel plays the app's raw resource, addressed by its id.
        assertEquals(Uri.parse("android.resource://${app.packageName}/${R.raw.etsy_cha_ching}"), rewards.sound)
        // a second start replaces the timer, cancelling the first
        val first = field<Timer>("timer")
        service.startCommand(0, 2)
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
        // the second start cancelled the first timer.
        assertThrows(IllegalStateException::class.java) { first.schedule(object : TimerTask() { override fun run() {} }, 1000) }
        service.destroy()
    }

    @Test fun pushShowsNotificationAndEnqueuesWorker() {
        // WorkManager is one per process (another test's work may be in it): count what this message adds
        val works = { WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get().size }
        val before = works()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Builds a RemoteMessage from string extras; the gcm.notification keys carry the
        // notification's title and body.
        fun message(vararg entries: Pair<String, String>) = RemoteMessage(Bundle().apply { entries.forEach { putString(it.first, it.second) } })
        service.onMessageReceived(message("from" to "fcm", "refresh" to "1", "gcm.notification.title" to "Hooray! 500 SHIB earned", "gcm.notification.body" to "Task Completed: Survey"))
        assertEquals("Hooray! 500 SHIB earned", notifications.single().extras.getString("android.title"))
        // One message both posts a notification and adds one MyWorker to WorkManager.
        assertEquals(before + 1, works())
        // a message with a body and no title is shown; a reward with a title and no body is kept
        service.onMessageReceived(message("from" to "fcm", "gcm.notification.body" to "New tasks are waiting"))
        // There is still exactly one notification, so the body-only message replaced the earlier
        // one rather than adding a second.
        assertEquals("New tasks are waiting", notifications.single().extras.getString("android.text"))
        service.onMessageReceived(message("from" to "fcm", "gcm.notification.title" to "Hooray! 20 SHIB earned"))
        // The amount is taken from the title: "Hooray! 20 SHIB earned" gives "20".
        assertEquals("20", RewardDialogUtil.rewardAmount)
    }

    @Test fun deepLinkOpensHome() {
        val link = Robolectric.buildActivity(DeeplinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://www.firstsite.example/dl?x=1"))).setup().get()
        assertEquals(HomeActivity2::class.java.name, nextStarted())
        // The deep link screen starts home and finishes itself at once.
        assertTrue(link.isFinishing)
    }

    @Test fun tutorialPagesThroughAndEndsOnHome() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, TutorialActivity.buildLaunchIntent(app)).setup().get()
        val images = listOf(R.id.ivTutorialImage2, R.id.ivTutorialImage20, R.id.ivTutorialImage30, R.id.ivTutorialImage40, R.id.ivTutorialImage50)
        // Runs pending layout so that the widths checked below are real.
        shadowOf(Looper.getMainLooper()).idle()
        val next = tutorial.findViewById<View>(R.id.clNextButton)
        // The Next button must be laid out with a width, and its right edge must stay within its
        // parent.
        assertTrue(next.width > 0 && next.right <= (next.parent as View).width)
        // Steps 0 to 4 tap Next, and each reveals the image at the same index in images; step 5
        // taps Finish.
        for (step in 0..5) {
            tutorial.findViewById<View>(if (step == 5) R.id.tvFinishButton else R.id.clNextButton).performClick()
            // 600 ms of looper time lets each page change finish before its image is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            if (step < 5) assertEquals(View.VISIBLE, tutorial.findViewById<View>(images[step]).visibility)
        }
        assertEquals(HomeActivity2::class.java.name, nextStarted())
        // Finishing also records in the Login prefs that the tutorial was shown.
        assertTrue(app.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean("tutorial_displayed", false))
    }

    @Test fun webViewLoadsTheOfferPage() {
        val screen = Robolectric.buildActivity(LocalWebView::class.java, LocalWebView.createIntent(app)).setup().get()
        // The URL the web view last loaded, read through its shadow.
        assertEquals("https://www.sample-site.example/index.html", shadowOf(screen.findViewById<android.webkit.WebView>(R.id.localWebView)).lastLoadedUrl)
    }

    @Test fun exchangeSearchFiltersAndReturnsTheChosenItem() {
        val intent = ExchangeSearchActivity.createIntent(app, arrayListOf("Binance", "Kraken", "Bitfinex"), "Exchanges")
        val screen = Robolectric.buildActivity(ExchangeSearchActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.view_list)
        // Idles first so the adapter's changes are laid out, then reads each row's text in order.
        fun shown(): List<String> { idle(); return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("Binance", "Kraken", "Bitfinex"), shown())
        // Matching ignores case: "BI" keeps the two names containing "Bi", in their original
        // order, and drops the third.
        screen.findViewById<EditText>(R.id.view_search_box).setText("BI")
        assertEquals(listOf("Binance", "Bitfinex"), shown())
        // Index 1 of the filtered rows, so the result is the second filtered item, not the second
        // item of the original list.
        list.getChildAt(1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Bitfinex", ExchangeSearchActivity.getSearchResult(shadowOf(screen).resultIntent))
        // the Up arrow leaves the screen
        val again = Robolectric.buildActivity(ExchangeSearchActivity::class.java, intent).setup().get()
        // android.R.id.home is the menu item id the Up arrow sends.
        shadowOf(again).clickMenuItem(android.R.id.home)
        assertTrue(again.isFinishing)
    }
}
