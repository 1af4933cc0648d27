/*
 * Gathers helpers the login tests share. until polls a condition while advancing the main looper,
 * device seeds a Backend account and saves its session in AccountUtil, and shown returns a dialog
 * fragment once it is visible. All waiting goes through until, so shown and the tests advance time
 * the same way and fail alike after 15 s.
 */
package login

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.account.AccountUtil
import backend.Backend
import backend.Store
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the account, referral, redeem and report tests share: the app context, waiting, a device account. */
internal object AppRun {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Lets the main looper run until [done] holds (at most 15 s). */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs the main-looper tasks due within the next 50 ms, then sleeps briefly
            // so worker threads can deliver replies that post back to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** A device account on the stand-in, stored the way the launch's "createDummyAccount" reply stores it. */
    fun device(nick: String): Store.Account {
        val a = Backend.addAccount(nick, "device-$nick")
        AccountUtil.getInstance().saveLoginUser(app, "", a.token, "${a.id}", a.nick, 0, 9)
        AccountUtil.getInstance().saveString(app, "balance", "${Backend.store.num(a.balance)}")
        return a
    }

    fun click(d: Dialog?, id: Int) = d!!.findViewById<View>(id).performClick()
    fun text(d: Dialog?, id: Int) = d!!.findViewById<TextView>(id).text.toString()

    /** The showing dialog of type T on [screen], once there is one. */
    inline fun <reified T : DialogFragment> shown(screen: FragmentActivity): T {
        var d: T? = null
        until { d = screen.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.dialog?.isShowing == true }; d != null }
        return d!!
    }
}
