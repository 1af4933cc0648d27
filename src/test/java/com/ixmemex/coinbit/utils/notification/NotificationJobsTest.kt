package com.ixmemex.coinbit.utils.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkManager
import app.account.CallApiTask
import com.google.firebase.messaging.RemoteMessage
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.network.messaging.MyFirebaseMessagingService
import com.ixmemex.coinbit.network.messaging.MyWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Timer

/** The reminder notification and push messages, read back from the notification manager. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
        }
    }

    @Test fun reminderIsPostedAndOpensHome() {
        NotificationService.initialDelaySeconds = 0
        CallApiTask.lastCallTime = 0
        val service = Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1)
        val first: Timer = service.get().timer
        service.startCommand(0, 2)
        // a second start replaces the timer: the first one is cancelled
        assertTrue(runCatching { first.schedule(object : java.util.TimerTask() { override fun run() {} }, 1) }.isFailure)
        until { notifications.allNotifications.isNotEmpty() }
        val n = notifications.getNotification(12345)
        assertEquals(app.getString(R.string.shib_coins_waiting), shadowOf(n).contentTitle)
        assertEquals(HomeActivity2::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        service.destroy()
    }

    @Test fun pushShowsItsNotificationAndEnqueuesTheWorker() {
        val message = RemoteMessage(Bundle().apply {
            putString("from", "server"); putString("kind", "reward")
            putString("gcm.notification.title", "Hi"); putString("gcm.notification.body", "New tasks")
        })
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(message)
        assertEquals("Hi", shadowOf(notifications.allNotifications.single()).contentTitle)
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.notification.body", "No title") }))
        val work = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()
        assertEquals(1, work.size)
    }
}
