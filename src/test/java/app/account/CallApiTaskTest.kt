/*
 * Starts Backend inside the test and stops it in finally, so a failing assertion still shuts it
 * down, then checks that createDummyAccount answers with code 1 and leaves exactly one stored
 * account whose device and token match the call and the reply.
 */
package app.account

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import backend.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own CallApiTask reaches the backend stand-in by the host name in the code. */
@RunWith(RobolectricTestRunner::class)
class CallApiTaskTest {
    @Test fun createDummyAccountReachesBackend() {
        Backend.start()
        try {
            var reply: Bundle? = null
            val handler = object : Handler(Looper.getMainLooper()) { override fun handleMessage(msg: Message) { reply = msg.data } }
            CallApiTask.start("test", handler, "createDummyAccount", "device-1", "ad-1")
            val end = System.currentTimeMillis() + 10_000
            // Under Robolectric a message posted to the main looper is delivered only when that
            // looper is idled, so the loop idles it and sleeps until a reply arrives or 10 s pass.
            while (reply == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals("1", reply!!.getString("code"))
            assertEquals("createDummyAccount", reply!!.getString("action"))
            val account = Backend.store.accounts.single()
            assertEquals("device-1", account.device)
            assertEquals(account.token, JSONObject(reply!!.getString("data")!!).getString("token"))
        } finally {
            Backend.stop()
        }
    }
}
