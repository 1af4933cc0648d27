/*
 * Runs screen flows under Robolectric with Backend started before and stopped after every test.
 * The first test plants a reward on the server record that belongs to the home screen's cached
 * token, taps refresh and waits for the reward dialog to show its name and payout; the second
 * starts an upload with no file and checks that the handler still gets a reply naming the action.
 */
package app.account

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import com.ixmemex.coinbit.features.earn.LottieAnimatorDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Account jobs no screen test covers: a reward left pending by a reply, and a failed upload. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    @Test fun newRewardInBalanceReplyShowsOnHome() {
        // the reward sound needs a playable source under Robolectric
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val home = HomeTabs.open()
        // The lookup uses the token cached once HomeTabs.open has returned, and !! fails the test
        // if the store holds no account for it.
        Backend.store.byToken(AccountUtil.getInstance().cachedToken)!!.newReward = JSONObject().put("name", "Welcome bonus").put("payout", "50")
        home.findViewById<View>(R.id.clRefreshButton).performClick()
        // the dialog closes itself when its animation ends
        waitFor("reward dialog") { ShadowDialog.getLatestDialog() is LottieAnimatorDialog }
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvGreatMessage2).text.toString()
        // The shown text is the assertion message, so a failure prints what the dialog said.
        assertTrue(text, "Welcome bonus" in text && "50" in text)
    }

    @Test fun failedUploadReachesHandler() {
        var reply: Bundle? = null
        val handler = object : Handler(Looper.getMainLooper()) { override fun handleMessage(msg: Message) { reply = msg.data } }
        // no file path and no fallback, as when a picked image has no path
        CallApiUploadTask.start("test", handler, "uploadFile", "token", "1", "100", "7", null)
        waitFor("upload reply") { reply != null }
        assertEquals("-22", reply!!.getString("code"))
        assertEquals("uploadFile", reply!!.getString("action"))
    }
}
