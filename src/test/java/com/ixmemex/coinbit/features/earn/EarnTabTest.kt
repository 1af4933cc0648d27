/*
 * Drives the home screen's earn tab under Robolectric against Backend, which each test starts
 * before and stops after. Data put into Backend.store before HomeTabs.open() shapes what the tab
 * loads first. Each test opens home through HomeTabs, finds the EarnFragment in the container and
 * reads offer titles from its card list, and waitFor polls each check because replies land
 * asynchronously. The tests cover the sort and filter dialogs, a redraw from cached offers, a
 * banner per network on all five tabs, the first-reward button and the reward paid after a video
 * ad.
 */
package com.ixmemex.coinbit.features.earn

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.ads.AdColonyManager
import app.ads2.BannerAdView
import backend.Backend
import com.adcolony.sdk.AdColonyAdView
import com.applovin.mediation.ads.MaxAdView
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** The earn tab of the home screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EarnTabTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    /**
     * The cast holds only while the earn tab fills the container; on any other tab it throws
     * ClassCastException.
     */
    private fun earn(home: HomeActivity2) = home.supportFragmentManager.findFragmentById(R.id.containerLayout) as EarnFragment
    /**
     * Titles come back in card order. The list may also hold cards the tests never name, so
     * callers filter to their own offers before comparing.
     */
    private fun titles(home: HomeActivity2) =
        HomeTabs.texts(earn(home).requireView().findViewById<LinearLayout>(R.id.ll_newitems_card_list), R.id.tvOffercardName)

    /** Picks the row of the open sort or filter dialog whose text starts with [text]. */
    private fun pick(text: String) {
        // Reads the latest AlertDialog, so this must run after the tap that opens the sort or
        // filter dialog.
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.sortListView)
        // Each row is built through the adapter's getView because the ListView is never laid out
        // in the test. first throws NoSuchElementException when no checkbox text starts with the
        // given text.
        val row = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<CheckBox>(R.id.checkBox).text.startsWith(text) }
        row.findViewById<CheckBox>(R.id.checkBox).performClick()
    }

    @Test fun listsSortsAndFiltersTheOffers() {
        val home = HomeTabs.open()
        val offers = listOf("Tile Quest", "Budget Buddy", "Shopping habits", "Word Garden", "Daily check-in")
        // Waits until all five titles are present, then checks their order among themselves while
        // ignoring any other cards between them.
        waitFor("offers") { titles(home).containsAll(offers) }
        assertEquals(offers, titles(home).filter { it in offers })

        // lowest reward first: sf=reward, so=0
        earn(home).requireView().findViewById<ImageView>(R.id.ivSortTaskIcon).performClick()
        // The label is read from the string resource, so the match follows whatever locale the
        // test runs in.
        pick(home.getString(R.string.lowest_reward))
        val byReward = listOf("Daily check-in", "Shopping habits", "Budget Buddy", "Word Garden", "Tile Quest")
        waitFor("sorted offers") { titles(home).filter { it in offers } == byReward }

        // only the "Surveys" category (id 4): ff=4
        earn(home).requireView().findViewById<ImageView>(R.id.ivFilterTaskIcon).performClick()
        pick("Surveys")
        // Only these two offers are in the category, and they keep the lowest-reward order picked
        // before, so the filter narrows the sorted list rather than replacing the sort.
        waitFor("filtered offers") { titles(home).filter { it in offers } == listOf("Daily check-in", "Shopping habits") }
    }

    @Test fun cachedOffersKeepTheirFirstOfferWithoutVideos() {
        Backend.store.profile().put("v", JSONArray("[0]"))  // no video network: the first offer takes key 0
        val home = HomeTabs.open()
        waitFor("offers") { "Tile Quest" in titles(home) }
        // Snapshot of every title, not just the named ones, so the check after the round trip
        // compares the whole list.
        val shown = titles(home)
        // paused and resumed, the earn tab redraws from the cached offers
        for (state in listOf(Lifecycle.State.STARTED, Lifecycle.State.RESUMED))
            // First caps the fragment at STARTED, which pauses it, then lifts it back to RESUMED.
            // commitNow applies each step at once, so onPause and onResume run in that order.
            home.supportFragmentManager.beginTransaction().setMaxLifecycle(earn(home), state).commitNow()
        // Idling the main looper runs any posted redraw before the titles are compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, titles(home))
    }

    @Test fun bannersShowOnEveryTab() {
        // a cold start whose profile asks for AdColony's banner: the earn tab asks before the SDK is configured
        for (f in listOf("initialized", "isAdAvailable")) AdColonyManager::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(AdColonyManager.instance, false)
        // Profile key b holds the banner network ids, and 104 is paired with AdColonyAdView in the
        // loop below.
        Backend.store.profile().put("b", JSONArray("[104]"))
        val home = HomeTabs.open()
        waitFor("AdColony banner on the first earn tab") {
            earn(home).requireView().findViewById<LinearLayout>(R.id.llbannerAd).let { it.childCount > 0 && it.getChildAt(0) is AdColonyAdView }
        }
        // Pairs each network id with the view class its banner must be.
        for ((network, view) in listOf(102 to MaxAdView::class.java, 104 to AdColonyAdView::class.java, 115 to BannerAdView::class.java)) {
            Backend.store.profile().put("b", JSONArray("[$network]"))
            // Covers tabs 0 to 4. Showing the next tab and then the wanted one makes the wanted
            // tab a fresh showing each time the poll retries.
            for (tab in 0..4) waitFor("banner $network on tab $tab") {
                // the earn tab's "ba" brings the profile, and house ads arrive after it; a tab shown anew places the banner
                home.selectTab((tab + 1) % 5); home.selectTab(tab); shadowOf(Looper.getMainLooper()).idle()
                // The chain is null-safe because the container can briefly hold no fragment or
                // view during a switch. Comparing with true turns null into a failed poll.
                home.supportFragmentManager.findFragmentById(R.id.containerLayout)?.view?.findViewById<LinearLayout>(R.id.llbannerAd)
                    ?.let { it.childCount > 0 && view.isInstance(it.getChildAt(0)) } == true
            }
        }
        // a tap on the house ad whose link no installed app opens is dropped
        shadowOf(home.application).checkActivities(true)
        // The loop ended with network 115 on tab 4, so the child tapped here is that tab's
        // BannerAdView.
        home.supportFragmentManager.findFragmentById(R.id.containerLayout)!!.requireView().findViewById<LinearLayout>(R.id.llbannerAd).getChildAt(0).performClick()
        // checkActivities(true) makes unresolved intents fail to start, so a null next activity
        // shows the tap started nothing.
        assertEquals(null, shadowOf(home.application).nextStartedActivity)
    }

    @Test fun firstRewardButtonHidesAfterTap() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }  // the reward sound
        // Sets signupBonus to 0 before home opens, the state in which this test expects
        // clWatchButton to be shown.
        Backend.store.data.put("signupBonus", 0)
        val home = HomeTabs.open()
        val button = earn(home).requireView().findViewById<View>(R.id.clWatchButton)
        // isShown needs the view and every ancestor to be attached and visible, not just the
        // button's own visibility.
        waitFor("first-reward button") { button.isShown }
        button.performClick()
        // Checked right after the click with no wait, so the button must hide within the click
        // handling itself.
        assertEquals(View.GONE, button.visibility)
    }

    @Test fun watchedVideoRaisesBalance() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }  // the reward sound
        val home = HomeTabs.open()
        waitFor("video card") { earn(home).videoCard != null }
        val before = HomeTabs.account().balance
        // a tap loads the AppLovin ad, a later one shows it; closing the ad pays through "re"
        waitFor("video ad") {
            // The tap sits inside the poll because the first tap only loads the ad and a later tap
            // shows it.
            earn(home).videoCard?.performClick()
            // Matches the exact Dialog class, so subclasses such as LottieAnimatorDialog don't
            // count as the ad.
            ShadowDialog.getLatestDialog()?.let { it.isShowing && it.javaClass == Dialog::class.java } == true
        }
        ShadowDialog.getLatestDialog().dismiss()
        waitFor("video reward") { HomeTabs.account().balance > before }
        // Type 4 is the kind the history test credits as "Video reward".
        val paid = HomeTabs.account().history.first { it.getInt("type") == 4 }.getDouble("amount")
        // The delta is zero, so the balance must grow by exactly the paid amount.
        assertEquals(before + paid, HomeTabs.account().balance, 0.0)
        waitFor("reward dialog") {
            (ShadowDialog.getLatestDialog() as? LottieAnimatorDialog)?.findViewById<TextView>(R.id.tvGreatMessage2)
                ?.text?.contains(" ${Backend.store.num(paid)} ") == true
        }
        waitFor("balance shown") {
            // The balance cached in the Login preferences must equal Backend.store.num's rendering
            // of the new balance, as a string.
            home.getSharedPreferences("Login", 0).getString("balance", "") == Backend.store.num(HomeTabs.account().balance).toString()
        }
    }

    @Test fun adColonyVideoShows() {
        Backend.store.profile().put("v", JSONArray("[104]"))
        val home = HomeTabs.open()
        waitFor("video card") { earn(home).videoCard != null }
        // a tap asks AdColony for the ad, a tap once it is filled shows it
        waitFor("video ad") {
            earn(home).videoCard?.performClick()
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<ViewGroup>(android.R.id.content)
                ?.let { (it.getChildAt(0) as? TextView)?.text } == "AdColony ad"
        }
        // the shown ad is spent: another is requested, and a later tap shows it
        val first = ShadowDialog.getLatestDialog()
        // first is kept so the next dialog can be told apart by identity.
        first.dismiss()
        waitFor("second video ad") {
            earn(home).videoCard?.performClick()
            // !== compares identity, so the same dialog reshown does not pass.
            ShadowDialog.getLatestDialog().let { it !== first && it.isShowing }
        }
    }
}
