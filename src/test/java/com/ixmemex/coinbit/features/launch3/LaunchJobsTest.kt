/*
 * Runs the launch screens Launch3, LaunchActivity and LaunchActivitySimple against Backend until
 * each starts HomeActivity2. The start is seen in Robolectric's queue of started intents; home
 * itself runs only when a test builds it from the captured intent. Backend.store keeps accounts,
 * their call logs and reply codes, while AccountUtil and PrefUtil hold what the app saved on the
 * device. The tests cover a new and a returning device, the currency picker, a refused push token,
 * accounts that must log in, a stopped backend, deep links carrying a task id, and tab switching
 * on home.
 */
package com.ixmemex.coinbit.features.launch3

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.account.AccountUtil
import app.network.NetworkFragment
import app.nickname.SettingsFragment
import app.report.dialogs.NewTaskDialog
import app.tasks.TaskFragment
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import com.ixmemex.coinbit.features.earn.EarnFragment
import com.ixmemex.coinbit.features.launch.LaunchActivity
import com.ixmemex.coinbit.features.launchsimple.LaunchActivitySimple
import com.ixmemex.coinbit.network.messaging.MyFirebaseMessagingService
import dialogs.ActivityErrorDialog
import login.GmailLoginDialog
import login.LoginAccountDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prefs.PrefUtil
import com.ixmemex.coinbit.features.history.HistoryFragment

/** The launch jobs, from the launcher Launch3, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchJobsTest {
    /**
     * Read on every access, so it always gives the application Robolectric built for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * setup() drives the activity through create, start, resume and visible.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(Launch3::class.java, intent).setup().get()
    /**
     * nextStartedActivity pops the queue, so each call consumes one intent, and intents for any
     * other activity are dropped.
     */
    private fun nextHome(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == HomeActivity2::class.java.name }
    private fun tab(home: HomeActivity2) = home.supportFragmentManager.findFragmentById(R.id.containerLayout)

    @Test fun newDeviceGetsAnAccountAndReachesHome() {
        System.setProperty("firebase.token", "push-token-1")
        // The property is cleared in finally, so later tests in the same JVM never see it, even if
        // opening fails.
        val home = try { HomeTabs.open() } finally { System.clearProperty("firebase.token") }
        // single() also asserts that exactly one account was created.
        val account = Backend.store.accounts.single()
        assertEquals(account.nick, AccountUtil.instance.readString(app, "nick"))
        val balance = (tab(home) as EarnFragment).requireView().findViewById<TextView>(R.id.tvEarningAmount)
        waitFor("balance") { balance.text.contains("${Backend.store.num(account.balance)}") }
        // the launch's Firebase-token ("fbt") and install-referrer ("lua") steps reached the stand-in
        assertEquals("push-token-1", account.fbt)
        assertTrue(account.log.any { it.startsWith("lua") })
    }

    @Test fun otherLaunchScreensGetAnAccountAndReachHome() {
        for (screen in listOf(LaunchActivity::class.java, LaunchActivitySimple::class.java)) {
            // Resets the intro flag before each screen, so both screens show their intro.
            PrefUtil.putBoolean(app, "LaunchFtuShown", false)
            val launch = Robolectric.buildActivity(screen).setup().get()
            // the account reply reveals the intro's content (LaunchActivity) or its finish buttons
            val shown = if (launch is LaunchActivity) R.id.group_content else R.id.finishButtonGroup
            waitFor("account") { launch.findViewById<View>(shown).visibility == View.VISIBLE }
            // openApp is declared separately on each class, hence the cast.
            if (launch is LaunchActivity) launch.openApp() else (launch as LaunchActivitySimple).openApp()
            waitFor("home") { nextHome() != null }
        }
        // Each screen created its own account, two in all.
        assertEquals(2, Backend.store.accounts.size)
    }

    @Test fun currencyPickedOnTheSimpleIntroReachesHome() {
        val launch = Robolectric.buildActivity(LaunchActivitySimple::class.java).setup().get()
        waitFor("account") { launch.findViewById<View>(R.id.finishButtonGroup).visibility == View.VISIBLE }
        launch.openCurrencyPicker()
        waitFor("picker") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // Clicks the first item whose text starts with EUR. first throws if the picker has no such
        // item.
        shadowOf(picker).clickOnItem((0 until picker.listView.count).first { "${picker.listView.getItemAtPosition(it)}".startsWith("EUR") })
        waitFor("home") { nextHome() != null }
        assertEquals("EUR", PrefUtil.getString(app, "DefaultCurrency", ""))
    }

    @Test fun refusedPushTokenStillReachesHome() {
        // The code -1 makes Backend refuse the fbt call.
        Backend.store.fbtCode = -1
        // Delivers a new token to the messaging service before any launch, so every launch has one
        // to send.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("push-token-2")
        for (screen in listOf(Launch3::class.java, LaunchActivity::class.java, LaunchActivitySimple::class.java)) {
            val launch = Robolectric.buildActivity(screen).setup().get()
            // Only Launch3 needs the tap. The other screens are left to reach home on their own.
            if (launch is Launch3) {
                waitFor("account") { AccountUtil.instance.readString(app, "token") != "" }
                launch.openApp()
            }
            waitFor("home") { nextHome() != null }
        }
        // the refused token is kept for the next launch
        assertTrue(AccountUtil.instance.readBoolean(app, "firebaseTokenNew"))
    }

    @Test fun returningDeviceReachesHomeWithItsBalance() {
        HomeTabs.open()
        // Set after the first open, so this launch must fetch the new balance.
        Backend.store.accounts.single().balance = 1234.5
        launch()
        waitFor("home") { nextHome() != null }
        assertEquals("${Backend.store.num(1234.5)}", AccountUtil.instance.readString(app, "balance"))
    }

    @Test fun loginRequiredOpensTheLoginDialogs() {
        for ((type, dialog) in listOf(1 to LoginAccountDialogFragment::class.java, 10 to GmailLoginDialog::class.java)) {
            val account = Backend.addAccount("Mail$type", "device-$type").apply { this.type = type; email = "u$type@mail.example" }
            // Setting ANDROID_ID to the account's device lets the launch find this account.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, account.device)
            val screen = launch()
            waitFor("login dialog") { screen.supportFragmentManager.fragments.any { dialog.isInstance(it) } }
        }
    }

    @Test fun failedCallShowsTheErrorDialog() {
        // With Backend stopped, every call from the launch fails.
        Backend.stop()
        for (screen in listOf(Launch3::class.java, LaunchActivitySimple::class.java, LaunchActivity::class.java)) {
            val launch = Robolectric.buildActivity(screen).setup().get()
            waitFor("error dialog") { launch.supportFragmentManager.fragments.any { it is ActivityErrorDialog } }
        }
        assertNull(nextHome())
    }

    @Test fun deepLinkOpensItsTaskOnTheEarnTab() {
        for ((link, taskId) in listOf("https://www.firstsite.example/dl?taskId=4101" to 4101,
                "https://www.secondsite.example/dl?taskId=4104" to 4104, "https://www.secondsite.example/dl?from=mail" to null)) {
            // a new device ends the intro; a returning one goes home by itself
            val newDevice = AccountUtil.instance.readString(app, "token").isNullOrEmpty()
            val screen = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            if (newDevice) {
                waitFor("account") { AccountUtil.instance.readString(app, "token") != "" }
                screen.openApp()
            }
            var home: Intent? = null
            // Keeps the intent, deep link included, so home can be built from it.
            waitFor("home") { nextHome()?.also { home = it } != null }
            val fragments = Robolectric.buildActivity(HomeActivity2::class.java, home).setup().get().supportFragmentManager
            // For a link without a task id, waits until Backend has seen no call for 1.5 seconds,
            // so any stray task call would have been logged.
            if (taskId != null) waitFor("task dialog") { fragments.fragments.any { it is NewTaskDialog && it.offer?.getInt("id") == taskId } }
            else waitFor("quiet") { System.currentTimeMillis() - Backend.lastCall > 1500 }
        }
        // Only the two links carrying taskId logged micTActive, in link order.
        assertEquals(listOf("micTActive 4101", "micTActive 4104"), Backend.store.accounts.flatMap { it.log }.filter { it.startsWith("micTActive") })
    }

    @Test fun homeSwitchesTabs() {
        val home = HomeTabs.open()
        home.selectTab(1)
        // The main looper is idled after each switch, so the fragment transaction has run before
        // the check.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(tab(home) is TaskFragment)
        home.switchToHistory()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(tab(home) is HistoryFragment)
        home.switchToNetwork()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(tab(home) is NetworkFragment)
        home.selectTab(4)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(tab(home) is SettingsFragment)
    }
}
