/*
 * Drives the network tab of HomeActivity2 against Backend. An account whose referrer is this
 * device's account shows as a card, and an unrelated account does not. A credit earned by that
 * referral then raises the referrer's balance once the activity is paused and resumed.
 */
package app.network

import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountUtil
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import login.AppRun
import login.AppRun.app
import login.AppRun.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The network tab against the backend stand-in: referrals made by other accounts, and their reward. */
@RunWith(RobolectricTestRunner::class)
class NetworkTabTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * Collects each card's nickname in list order, skipping cards without a nickname view; it is
     * empty while the card list is not inflated, so it works as a poll condition.
     */
    private fun cards(home: HomeActivity2) = home.findViewById<ViewGroup>(R.id.ll_card_list)?.let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tvNickname)?.text?.toString() }
    } ?: emptyList()

    @Test fun listsReferralsAndRewardRaisesBalance() {
        val me = AppRun.device("Me")
        // Both accounts are added under Backend.store's lock, the same lock held for the credit
        // below.
        synchronized(Backend.store) { Backend.addAccount("Kid").referrer = me; Backend.addAccount("Other") }
        val controller = Robolectric.buildActivity(HomeActivity2::class.java).setup()
        val home = controller.get()
        // Tab index 3 is the one whose card list is expected to hold the referrals.
        home.selectTab(3)
        until { cards(home) == listOf("Kid") }
        val kid = Backend.store.accounts.first { it.nick == "Kid" }
        synchronized(Backend.store) { Backend.store.credit(kid, 200.0, 3, "Tile Quest") }
        // The wait below relies on this pause and resume to see the new balance.
        controller.pause().resume()
        // A credit of 200 to the referral shows as 120 for this device, both in AccountUtil's
        // stored string and on the Backend account.
        until { AccountUtil.getInstance().readString(app, "balance") == "120" }
        assertEquals(120.0, me.balance, 0.0)
    }
}
