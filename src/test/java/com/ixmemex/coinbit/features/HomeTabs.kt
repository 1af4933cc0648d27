/*
 * Helpers shared by the task tests. open takes Launch3 through to a built HomeActivity2, waitFor
 * is the polling loop they all use, texts collects labels from a view tree, and account reads
 * Backend's newest account.
 */
package com.ixmemex.coinbit.features

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.ixmemex.coinbit.features.launch3.Launch3
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test helper: reaches the home screen from the launcher against the backend stand-in. */
object HomeTabs {
    /** A first start: Launch3 creates the account, the intro's end calls openApp, the app opens home. */
    fun open(): HomeActivity2 {
        val app = RuntimeEnvironment.getApplication()
        val launch = Robolectric.buildActivity(Launch3::class.java).setup().get()
        // The token appears in the Login prefs once Launch3 has created the account.
        waitFor("account") { app.getSharedPreferences("Login", 0).getString("token", "") != "" }
        // Calls openApp directly instead of tapping through the intro.
        launch.openApp()
        var home: android.content.Intent? = null
        // Keeps the started intent so that home is built with its extras.
        waitFor("home") { shadowOf(app).nextStartedActivity?.also { home = it } != null }
        return Robolectric.buildActivity(HomeActivity2::class.java, home).setup().get()
    }

    /**
     * Each round runs 100 ms of looper time, checks the condition, then sleeps 20 ms of real time;
     * after 20 s of wall time the test fails. Because the condition is checked only after idling,
     * a condition that is already true still costs one round.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** The texts of the views with [id] under [v], in order. */
    fun texts(v: View, id: Int): List<String> = when {
        // A matching TextView is returned without descending, since a TextView is not a ViewGroup.
        v.id == id && v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * The most recently added account, which in these tests is the one open created.
     */
    fun account() = Backend.store.accounts.last()
}
