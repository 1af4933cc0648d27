/*
 * Checks the referral screen: it shows the account's own code from Backend and refuses that code
 * whether typed or pasted. It saves another account's code as the referrer. AppRun.device makes
 * the account, and the test reads its referrer back from Backend after each step.
 */
package com.ixmemex.coinbit.features.referral

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.ixmemex.coinbit.R
import login.AppRun
import login.AppRun.app
import login.AppRun.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The referral screen against the backend stand-in: another user's code is kept, the user's own refused. */
@RunWith(RobolectricTestRunner::class)
class ReferralActivityTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    @Test fun appliesFriendsCodeAndRefusesOwn() {
        val me = AppRun.device("Me")
        val friend = Backend.addAccount("Friend")
        val screen = Robolectric.buildActivity(ReferralActivity::class.java, ReferralActivity.createIntent(app)).setup().get()
        val code = screen.findViewById<TextView>(R.id.tvReferralCode)
        val input = screen.findViewById<EditText>(R.id.etYourReferrerCode)
        val error = screen.findViewById<TextView>(R.id.tvYourReferrerError)
        // The code appears once Backend replies.
        until { code.text.toString() == me.code }
        // the own code, typed or pasted (when the clipboard text holds it past its start), is refused
        input.setText(me.code)
        screen.findViewById<View>(R.id.clSetReferrerButton).performClick()
        // Asserted right after the click with no wait, so this refusal never needs a reply.
        assertEquals(app.getString(R.string.add_your_friends_code_not_yours), error.text.toString())
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "code " + me.code))
        // The copy icon pastes the clipboard into the input. A clip holding the own code after
        // other text still leaves the input at not_set.
        screen.findViewById<View>(R.id.ivYourRefererCodeCopy).performClick()
        assertEquals(app.getString(R.string.not_set), input.text.toString())
        // Neither refusal set a referrer in Backend.
        assertNull(me.referrer)
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", friend.code))
        screen.findViewById<View>(R.id.ivYourRefererCodeCopy).performClick()
        // The pasted friend code is applied only when the set button is tapped.
        screen.findViewById<View>(R.id.clSetReferrerButton).performClick()
        until { error.text.toString() == app.getString(R.string.referrer_saved) }
        assertEquals(friend, me.referrer)
    }
}
