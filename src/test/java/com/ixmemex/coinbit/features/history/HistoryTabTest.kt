/*
 * Checks paging, a later refresh and the type filter of the history tab's record list. After home
 * opens, the test credits 22 rewards of type 4 and 3 of type 3 directly into Backend.store. It
 * then switches to tab 2 and counts the date views in the card list. Lookups go through lambdas
 * because the fragment and its view can change between polls.
 */
package com.ixmemex.coinbit.features.history

import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout
import backend.Backend
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeTabs
import com.ixmemex.coinbit.features.HomeTabs.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The history tab of the home screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryTabTest {
    @Before fun start() = Backend.start()
    @After fun stop() = Backend.stop()

    @Test fun listsFiltersAndPagesRecords() {
        val home = HomeTabs.open()
        val account = HomeTabs.account()
        repeat(22) { Backend.store.credit(account, 10.0, 4, "Video reward") }
        repeat(3) { Backend.store.credit(account, 100.0, 3, "Task $it") }
        home.selectTab(2)
        val history = { home.supportFragmentManager.findFragmentById(R.id.containerLayout) as HistoryFragment }
        // Counts the tvDate views. The result is null while the fragment has no view yet.
        val records = { history().view?.findViewById<LinearLayout>(R.id.ll_card_list)?.let { HomeTabs.texts(it, R.id.tvDate).size } }
        // A page holds 20 records.
        waitFor("first page") { records() == 20 }

        history().requireView().findViewById<ConstraintLayout>(R.id.clLoadMoreButton).performClick()
        // 26 is the 25 credits above plus the one record the account already held.
        waitFor("second page") { records() == 26 }
        // a later balance reply ("ba") leaves the list as it is
        Backend.store.credit(account, 5.0, 4, "Video reward")
        // refreshView after a further credit must not add that record to the list: the count stays
        // 26.
        history().refreshView()
        // Waiting for the stored balance makes sure the refresh reply has arrived before the count
        // is checked.
        waitFor("balance") { home.getSharedPreferences("Login", 0).getString("balance", "") == Backend.store.num(account.balance).toString() }
        assertEquals(26, records())

        history().requireView().findViewById<ImageView>(R.id.ivFilter).performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.sortListView)
        // Row 2 is picked by position. The 3 records expected afterwards are the type 3 credits.
        list.adapter.getView(2, null, list).findViewById<CheckBox>(R.id.checkBox).performClick()  // only tasks
        waitFor("tasks only") { records() == 3 }
    }
}
