/*
 * Drives the settings tab's account dialogs, the nickname dialog and the login dialogs of both
 * launch screens under Robolectric, with Backend answering the app's calls and AppRun supplying
 * waiting, clicks and a device account. Each step types into real views and clicks them, then
 * polls with until while the main looper runs, because replies arrive asynchronously. Several
 * tests hold Backend.store's lock while closing a dialog. Backend.call synchronizes on that same
 * store, so the reply is held back until the dialog is gone, and the test shows that the outcome
 * still lands.
 */
package login

import android.app.Activity
import android.provider.Settings
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.nickname.NicknameSetDialog
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.launch3.Launch3
import com.ixmemex.coinbit.features.launchsimple.LaunchActivitySimple
import com.ixmemex.coinbit.features.referral.ReferralActivity
import login.AppRun.app
import login.AppRun.click
import login.AppRun.shown
import login.AppRun.text
import login.AppRun.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tab's account jobs and the nickname dialog, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountDialogsTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * Builds and resumes HomeActivity2, selects tab 4 and waits until clNewAccount exists, because
     * the account controls these tests tap only appear once that tab is inflated.
     */
    private fun settings(): HomeActivity2 = Robolectric.buildActivity(HomeActivity2::class.java).setup().get().apply {
        selectTab(4); until { findViewById<android.view.View>(R.id.clNewAccount) != null }
    }

    /**
     * Looks the fragment up again on every poll, because it is added only after the click is
     * handled. With child set, it searches the child manager of the "New Aid" fragment for tag and
     * returns only once that dialog is showing.
     */
    private fun dialog(home: HomeActivity2, tag: String, child: Boolean = false): DialogFragment {
        var f: DialogFragment? = null
        until {
            val selection = home.supportFragmentManager.findFragmentByTag("New Aid") as? DialogFragment
            f = if (child) selection?.childFragmentManager?.findFragmentByTag(tag) as? DialogFragment else selection
            f?.dialog?.isShowing == true
        }
        return f!!
    }

    private fun type(d: DialogFragment, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, v) -> d.dialog!!.findViewById<EditText>(id).setText(v) }

    /** Types as a user does: a tap focuses the field, and the keys go to the field that has focus. */
    private fun key(d: DialogFragment, id: Int, v: String) {
        // If focus lands on something other than an EditText, currentFocus is not one and the
        // value is dropped, so the test's later wait never holds.
        d.dialog!!.findViewById<android.view.View>(id).requestFocus()
        (d.dialog!!.currentFocus as? EditText)?.setText(v)
    }

    @Test fun nicknameSetAndTakenOneAnswered() {
        val me = AppRun.device("Dev")
        // Backend's sni compares nicks ignoring case, so this seeded account makes "taken" count
        // as taken.
        Backend.addAccount("Taken")
        val home = settings()
        val d = NicknameSetDialog().also { it.show(home.supportFragmentManager, "New Dialog") }
        until { d.dialog?.isShowing == true }
        type(d, R.id.tvNickValue to "taken")
        click(d.dialog, R.id.clSaveNicknameButton)
        // A taken nick gets code 1 with error -1, and the dialog shows that as the try-again-later
        // text.
        until { text(d.dialog, R.id.tvNicknameNeeded) == app.getString(R.string.problem_try_again_later) }
        type(d, R.id.tvNickValue to "scam")
        click(d.dialog, R.id.clSaveNicknameButton)
        // This relies on "scam" being in the store's bad-word list: sni then answers -85 with the
        // word, which the label ends with, in quotes.
        until { text(d.dialog, R.id.tvInfoLabel).endsWith(app.getString(R.string.nickname_contains_badword) + ": \"scam\"") }
        type(d, R.id.tvNickValue to "Zed")
        click(d.dialog, R.id.clSaveNicknameButton)
        // A free nick closes the dialog. The Backend account, the stored "nick" and the start of
        // ReferralActivity then all confirm the save.
        until { !d.isAdded }
        assertEquals("Zed", me.nick)
        assertEquals("Zed", AccountUtil.getInstance().readString(app, "nick"))
        assertEquals(ReferralActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test fun loginSwitchesToExistingAccountAndWrongPasswordAnswered() {
        // Backend's loginWithId checks only the e-mail and the password, so these fields make the
        // account loggable. The balance of 777 comes back at the end as the stored "777".
        val existing = Backend.addAccount("Alice").apply { email = "alice@example.com"; password = "secret1"; type = 1; balance = 777.0 }
        AppRun.device("Dev")
        val home = settings()
        home.findViewById<android.view.View>(R.id.clNewAccount).performClick()
        // The settings button opens the "New Aid" selection dialog, and clLogin inside it opens
        // the login dialog as a child fragment under that same tag.
        click(dialog(home, "New Aid").dialog, R.id.clLogin)
        val login = dialog(home, "New Aid", child = true)
        type(login, R.id.tvUsernameValue to "alice@example.com", R.id.tvPasswordValue to "wrong1")
        click(login.dialog, R.id.clLoginButton)
        until { text(login.dialog, R.id.tvInfoLabel) == app.getString(R.string.wrong_credentials) }
        // the device account keeps a balance, so the first reply asks, the second tap confirms
        type(login, R.id.tvPasswordValue to "secret1")
        click(login.dialog, R.id.clLoginButton)
        until { text(login.dialog, R.id.tvLoginText) == app.getString(R.string.yes) }
        click(login.dialog, R.id.clLoginButton)
        // The confirming tap makes the app adopt the existing account, so its token, balance and
        // e-mail replace the device account's in AccountUtil.
        until { AccountUtil.getInstance().cachedToken == existing.token }
        assertEquals("777", AccountUtil.getInstance().readString(app, "balance"))
        assertEquals("alice@example.com", AccountUtil.getInstance().readString(app, "Unm"))
    }

    @Test fun createAccountAndTakenEmailAnswered() {
        // This account already holds the e-mail, so the first create gets -2 from
        // createAccountWithId, which is shown as user_exists.
        Backend.addAccount("Bob").apply { email = "bob@example.com"; type = 1 }
        AppRun.device("Dev")
        val home = settings()
        home.findViewById<android.view.View>(R.id.clNewAccount).performClick()
        click(dialog(home, "New Aid").dialog, R.id.clCreateAccount)
        val create = dialog(home, "New Dialog", child = true)
        type(create, R.id.tvUsernameValue to "bob@example.com", R.id.tvNickValue to "Newbie",
            R.id.tvPasswordValue to "secret1", R.id.tvPasswordValue2 to "secret1")
        click(create.dialog, R.id.clLoginButton)
        until { text(create.dialog, R.id.tvInfoLabel) == app.getString(R.string.user_exists) }
        type(create, R.id.tvUsernameValue to "new@example.com")
        click(create.dialog, R.id.clLoginButton)
        // Waits for both the new account in Backend's store and the dialog's removal, so the
        // checks below see the reply fully handled.
        until { Backend.store.byEmail("new@example.com") != null && !create.isAdded }
        val made = Backend.store.byEmail("new@example.com")!!
        assertEquals("Newbie", made.nick)
        assertEquals(made.token, AccountUtil.getInstance().cachedToken)
        assertEquals(false, AccountUtil.getInstance().isVipUser(app))
    }

    /** Answers the sign-in the screen asked for: the stand-in hands the sign-in intent back as the result. */
    private fun signIn(screen: Activity) = shadowOf(screen).nextStartedActivityForResult.intent.let { shadowOf(screen).receiveResult(it, Activity.RESULT_OK, it) }

    @Test fun googleLinkInAccountDialogSavedThoughClosedBeforeReply() {
        // The sign-in e-mail is set through this system property and cleared in finally, so later
        // tests in the same JVM never see it.
        System.setProperty("google.signin.email", "gina@example.com")
        val me = AppRun.device("Dev")
        try {
            // The profile with "g" set is handed to AccountUtil before the settings tab is built,
            // so the screens made next read it.
            AccountUtil.getInstance().updateProfile(Backend.store.profile().put("g", 1))
            val home = settings()
            home.findViewById<android.view.View>(R.id.clNewAccount).performClick()
            val selection = dialog(home, "New Aid")
            click(selection.dialog, R.id.googleSignInButton)
            synchronized(Backend.store) {   // the stand-in answers only once the dialog is closed
                signIn(home)
                // Cancelling while the lock is held means the loginWithGoogle reply is handled
                // only after the selection dialog has been removed.
                selection.dialog!!.cancel()
                until { !selection.isAdded }
            }
            // Because no other account has that e-mail, loginWithGoogle puts the e-mail on the
            // device account and gives it a new token. The cached token must equal that new
            // me.token.
            until { AccountUtil.getInstance().readString(app, "Unm") == "gina@example.com" }
            assertEquals(me.token, AccountUtil.getInstance().cachedToken)
        } finally {
            System.clearProperty("google.signin.email")
        }
    }

    @Test fun launchLoginClosedBeforeReplyAsksAgain() {
        // An account with a non-zero type makes createDummyAccount hand out an empty token, so the
        // launch has to ask for a login.
        val me = AppRun.device("Dev").apply { email = "dev@example.com"; password = "secret1"; type = 1 }
        // ANDROID_ID is set to the account's device string so that the launch is seen as this
        // account's device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, me.device)
        val launch = Robolectric.buildActivity(Launch3::class.java).setup().get()
        val closed = shown<LoginAccountDialogFragment>(launch)
        type(closed, R.id.tvPasswordValue to "secret1")
        synchronized(Backend.store) {   // the stand-in answers only once the dialog is closed
            click(closed.dialog, R.id.clLoginButton)
            closed.dialog!!.cancel()
            until { !closed.isAdded }
        }
        // Once the first dialog is gone, the launch shows a fresh login dialog, and this one gets
        // its reply normally.
        val login = shown<LoginAccountDialogFragment>(launch)
        type(login, R.id.tvPasswordValue to "secret1")
        click(login.dialog, R.id.clLoginButton)
        until { shadowOf(launch).nextStartedActivity?.component?.className == HomeActivity2::class.java.name }
        assertEquals(me.token, AccountUtil.getInstance().cachedToken)
    }

    @Test fun simpleLaunchLogsExistingAccountIn() {
        // The account is seeded straight into the store rather than through AppRun.device, so
        // AccountUtil holds no session before the launch.
        val me = Backend.addAccount("Dev", "device-Dev").apply { email = "dev@example.com"; password = "secret1"; type = 1 }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, me.device)
        val login = shown<NewAidFragment>(Robolectric.buildActivity(LaunchActivitySimple::class.java).setup().get())
        key(login, R.id.tvUsernameValue, "dev@example.com")
        key(login, R.id.tvPasswordValue, "secret1")
        click(login.dialog, R.id.clLoginButton)
        until { AccountUtil.getInstance().cachedToken == me.token }
        assertEquals("dev@example.com", AccountUtil.getInstance().readString(app, "Unm"))
    }

    @Test fun googleLinkInSettingsThenGoogleLoginAtLaunch() {
        Backend.store.profile().put("g", 1)
        System.setProperty("google.signin.email", "gina@example.com")
        val me = AppRun.device("Dev")
        try {
            // the profile the launch receives offers Google login
            AccountUtil.getInstance().updateProfile(Backend.store.profile())
            val home = settings()
            home.findViewById<android.view.View>(R.id.btnGoogleSignIn).performClick()
            // the stand-in answers once the settings tab is gone
            synchronized(Backend.store) { signIn(home); home.selectTab(0); shadowOf(android.os.Looper.getMainLooper()).idle() }
            until { AccountUtil.getInstance().readString(app, "Unm") == "gina@example.com" }
            // Type 10 is what Backend's loginWithGoogle sets when it links a new e-mail to the
            // account of the sent token.
            assertEquals(10, me.type)
            assertEquals(me.token, AccountUtil.getInstance().cachedToken)
            // the device starts again: its Google account logs in through the launch's GmailLoginDialog
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, me.device)
            val launch = Robolectric.buildActivity(Launch3::class.java).setup().get()
            val closed = shown<GmailLoginDialog>(launch)
            click(closed.dialog, R.id.signInButton)
            synchronized(Backend.store) {   // the stand-in answers only once the dialog is closed; the launch asks again
                signIn(launch)
                closed.dialog!!.cancel()
                until { !closed.isAdded }
            }
            val gmail = shown<GmailLoginDialog>(launch)
            click(gmail.dialog, R.id.signInButton)
            // This sign-in runs without the lock: loginWithGoogle finds the account by its e-mail
            // and answers with its token, which the launch caches before starting HomeActivity2.
            signIn(launch)
            until { shadowOf(launch).nextStartedActivity?.component?.className == HomeActivity2::class.java.name }
            assertEquals(me.token, AccountUtil.getInstance().cachedToken)
        } finally {
            System.clearProperty("google.signin.email")
        }
    }
}
