/*
 * Walks RedeemActivity's flow against Backend: method list, how-to dialog, amount dialog,
 * recipient details and confirmation, then the open request shown on a later visit. AppRun creates
 * the device account and gives the shown, click, text and until helpers, and until polls while
 * replies arrive. The tests lock Backend.store when writing to it, and one holds that lock to
 * delay Backend's reply while a dialog is closed. Other tests cover rotation, the update dialog
 * for an old app, and the support mail carrying the request id.
 */
package com.ixmemex.coinbit.features.redeem

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.account.OfferUtil
import app.redeem.RedeemAmountDialog
import app.redeem.RedeemHowToDialog
import backend.Backend
import com.ixmemex.coinbit.R
import login.AppRun
import login.AppRun.app
import login.AppRun.click
import login.AppRun.shown
import login.AppRun.text
import login.AppRun.until
import login.RedeemConfirmDialogFragment
import login.RedeemDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Redeeming against the backend stand-in: method, how-to, amount, details, confirm, then the open request. */
@RunWith(RobolectricTestRunner::class)
class RedeemActivityTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * Throws if the fragment's dialog has not been created.
     */
    private fun cards(d: DialogFragment): ViewGroup = d.dialog!!.findViewById(R.id.llOptions0)

    /** Installs another app's activity that takes [f]'s intents (a mail app, a store). */
    private fun otherApp(f: IntentFilter) = ComponentName("other.app", "other.app.${f.getAction(0)}").let {
        // The component name is built from the filter's first action, so each filter gets its own
        // activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        // CATEGORY_DEFAULT is added because implicit startActivity intents only resolve to
        // activities whose filters carry it.
        shadowOf(app.packageManager).addIntentFilterForActivity(it, f.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun screen() = Robolectric.buildActivity(RedeemActivity::class.java, RedeemActivity.createIntent(app)).setup().get()

    /** Taps the first redeem method, agrees to its how-to and starts it. */
    private fun startFirstMethod(screen: RedeemActivity) {
        val methods = screen.findViewById<ViewGroup>(R.id.llOptions0)
        // The methods come from Backend, so the list fills only after a reply.
        until { methods.childCount > 0 }
        methods.getChildAt(0).performClick()
        val howTo = shown<RedeemHowToDialog>(screen)
        // The terms box must be ticked for the start button to go on.
        howTo.dialog!!.findViewById<CheckBox>(R.id.cbAgreeWithTerms).isChecked = true
        click(howTo.dialog, R.id.clStartTransactionButton)
    }

    @Test fun redeemsOptionAndShowsOpenRequestNextVisit() {
        val me = AppRun.device("Me")
        synchronized(Backend.store) { me.balance = 6000.0 }
        // The amount check uses this cached value. The toast is asserted right after the tap,
        // without waiting for a reply.
        AccountUtil.getInstance().saveString(app, "balance", "6000")
        val screen = Robolectric.buildActivity(RedeemActivity::class.java, RedeemActivity.createIntent(app)).setup().get()
        startFirstMethod(screen)
        val amounts = shown<RedeemAmountDialog>(screen)
        until { cards(amounts).childCount >= 2 }
        cards(amounts).getChildAt(1).performClick()   // 10000, above the balance
        assertEquals(app.getString(R.string.redeem_amount_higher_than_balance), ShadowToast.getTextOfLatestToast())
        cards(amounts).getChildAt(0).performClick()   // 5000
        val details = shown<RedeemDialogFragment>(screen)
        details.dialog!!.findViewById<EditText>(R.id.tvRecipientAddressValue).setText("me@example.com")
        click(details.dialog, R.id.clStartTransactionButton)
        val confirm = shown<RedeemConfirmDialogFragment>(screen)
        confirm.dialog!!.findViewById<CheckBox>(R.id.cbAgreeWithTerms).isChecked = true
        click(confirm.dialog, R.id.clStartTransactionButton)
        until { me.redeems.isNotEmpty() }
        // 6000 minus the 5000 redeemed.
        assertEquals(1000.0, me.balance, 0.0)
        val received = ShadowAlertDialog.getLatestDialog() as AlertDialog
        received.onBackPressed()   // back leaves the alert over the start button: no second request
        assertTrue(received.isShowing)
        received.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button ends the screen.
        until { screen.isFinishing }

        val again = Robolectric.buildActivity(RedeemActivity::class.java, RedeemActivity.createIntent(app)).setup().get()
        // A new visit shows the open request, and it names the request's id.
        until { again.findViewById<View>(R.id.llExistingRequest).visibility == View.VISIBLE }
        assertTrue(again.findViewById<TextView>(R.id.tvExistingRequest).text.contains("${me.redeems[0].getInt("id")}"))
    }

    @Test fun rotatedDialogsKeepMethodAndAmountAndAClosedOneIgnoresItsReply() {
        AppRun.device("Me")
        AccountUtil.getInstance().saveString(app, "balance", "6000")
        val c = Robolectric.buildActivity(RedeemActivity::class.java, RedeemActivity.createIntent(app)).setup()
        until { c.get().findViewById<ViewGroup>(R.id.llOptions0).childCount > 0 }
        synchronized(Backend.store) {   // holds the stand-in's "rop" reply until the amounts are closed
            startFirstMethod(c.get())
            val closed = shown<RedeemAmountDialog>(c.get())
            closed.dialog!!.cancel()
            // Waits while still holding the lock, so the dialog is gone before Backend can send
            // its reply.
            until { !closed.isAdded }
        }
        // PayPal (8) again, each dialog rotated once; the held reply lands on the closed dialog meanwhile
        c.get().findViewById<ViewGroup>(R.id.llOptions0).getChildAt(0).performClick()
        shown<RedeemHowToDialog>(c.get())
        // recreate() destroys and rebuilds the activity as a configuration change does, so the
        // fragment manager must restore the open dialog.
        c.recreate()
        val howTo = shown<RedeemHowToDialog>(c.get())
        // After rotation the restored how-to still shows method 8's steps.
        assertEquals(View.VISIBLE, howTo.dialog!!.findViewById<View>(R.id.tvHowSteps_8).visibility)
        howTo.dialog!!.findViewById<CheckBox>(R.id.cbAgreeWithTerms).isChecked = true
        click(howTo.dialog, R.id.clStartTransactionButton)
        shown<RedeemAmountDialog>(c.get())
        c.recreate()
        val amounts = shown<RedeemAmountDialog>(c.get())
        until { cards(amounts).childCount > 0 }
        cards(amounts).getChildAt(0).performClick()   // 5000
        shown<RedeemDialogFragment>(c.get())
        c.recreate()
        val details = shown<RedeemDialogFragment>(c.get())
        assertEquals("Paypal", text(details.dialog, R.id.tvPaymentMethodValue))
        // Compares by prefix because the amount text continues after the formatted number.
        assertTrue(text(details.dialog, R.id.tvRedeemAmountValue).startsWith(OfferUtil.getInstance().formatInteger(5000)))
    }

    @Test fun oldAppGetsUpdateDialogWhoseButtonOpensStore() {
        Backend.store.data.getJSONObject("redeem").put("minVer", 3)   // above the ver=2 that "rop" sends
        AppRun.device("Old")
        AccountUtil.getInstance().saveString(app, "balance", "6000")   // above the first method's minimum
        otherApp(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        val screen = screen()
        startFirstMethod(screen)
        var update: AlertDialog? = null
        // The assignment inside the lambda keeps the dialog titled update_time for the click
        // below.
        until { update = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { "${shadowOf(it).title}" == app.getString(R.string.update_time) }; update != null }
        // The amount dialog still opened, but none of its cards were filled.
        assertEquals(0, cards(shown<RedeemAmountDialog>(screen)).childCount)
        update!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { screen.isFinishing }
        // The started intent opens the app's own store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.ixmemex.coinbit", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test fun contactButtonMailsSupportWithRequestId() {
        val me = AppRun.device("Me")
        // Creates the request directly in the store, so the screen finds it when it opens.
        val q = synchronized(Backend.store) { Backend.store.newRedeem(me, JSONObject().put("transferType", "11").put("amount", 5000)).put("status", 55) }
        // Installs a mail handler so the ACTION_SENDTO intent resolves.
        otherApp(IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        val screen = screen()
        val contact = screen.findViewById<View>(R.id.clRedeemContactButton)
        until { contact.isShown }
        contact.performClick()
        val mail = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject ends with a space and the request's id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(" ${q.getInt("id")}"))
    }
}
