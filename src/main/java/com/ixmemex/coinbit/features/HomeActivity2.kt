/*
 * Every tab change builds a new fragment and replaces the container's content, so a tab keeps no
 * state once left. selectTab and the switch helpers change tabs by selecting the bar item, which
 * runs the same path.
 */
package com.ixmemex.coinbit.features

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.network.NetworkFragment
import app.nickname.SettingsFragment
import app.tasks.TaskFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.EarnFragment
import com.ixmemex.coinbit.features.history.HistoryFragment

/**
 * Home screen: one dashboard fragment at a time, picked by the tab bar. Tabs by index: 0 earn,
 * 1 tasks, 2 history, 3 network, 4 settings.
 */
class HomeActivity2 : AppCompatActivity() {
    private val tabIds = intArrayOf(R.id.home_tab_earn, R.id.home_tab_tasks, R.id.home_tab_history,
        R.id.home_tab_network, R.id.home_tab_settings)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home2)
        val tabs = findViewById<BottomNavigationView>(R.id.home_tabs)
        // An id not found in tabIds gives index -1, which showTab treats as settings.
        tabs.setOnNavigationItemSelectedListener { showTab(tabIds.indexOf(it.itemId)); true }
        // With a reselection listener set, tapping the current tab no longer calls the selection
        // listener, so the shown fragment is not rebuilt.
        tabs.setOnNavigationItemReselectedListener { }
        // After recreation the FragmentManager restores the shown fragment itself, so tab 0 is
        // added only on first creation.
        if (savedInstanceState == null) showTab(0)
    }

    private fun showTab(index: Int) {
        val fragment = when (index) {
            0 -> EarnFragment()
            1 -> TaskFragment()
            2 -> HistoryFragment()
            3 -> NetworkFragment()
            else -> SettingsFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.containerLayout, fragment).commit()
    }

    fun selectTab(index: Int) {
        // Setting selectedItemId fires the selection listener, e.g. selectTab(3) shows a new
        // NetworkFragment; an index outside 0 to 4 throws.
        findViewById<BottomNavigationView>(R.id.home_tabs).selectedItemId = tabIds[index]
    }

    fun switchToHistory() = selectTab(2)

    fun switchToNetwork() = selectTab(3)

    companion object {
        // CLEAR_TASK with NEW_TASK drops the existing task, so going back from the home screen
        // does not return to earlier screens.
        @JvmStatic
        fun buildLaunchIntent(context: Context): Intent =
            Intent(context, HomeActivity2::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
