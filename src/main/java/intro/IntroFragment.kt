/*
 * A page is set up only through its arguments Bundle, which withArgs fills and onCreateView reads
 * back into the intro_page layout. The start button is wired on every page but made visible only
 * when isLast is set; a tap calls openApp on whichever of the three launch activities hosts the
 * page, and any other host ignores it. showLoadingScreen later swaps the button for the progress
 * view.
 */
package intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.launch.LaunchActivity
import com.ixmemex.coinbit.features.launch3.Launch3
import com.ixmemex.coinbit.features.launchsimple.LaunchActivitySimple

/**
 * One intro page: an animation, a title and a message. The last page has the start button, which
 * opens the app through the launch screen hosting it.
 */
open class IntroFragment : Fragment() {

    fun withArgs(animation: Int, title: String, message: String, position: Int, isLast: Boolean): IntroFragment {
        arguments = Bundle().apply {
            putInt("animation", animation)
            putString("title", title)
            putString("message", message)
            putInt("position", position)
            putBoolean("isLast", isLast)
        }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.intro_page, container, false)
        // Throws if the page was added without withArgs.
        val args = requireArguments()
        view.findViewById<LottieAnimationView>(R.id.intro_animation).setAnimation(args.getInt("animation"))
        view.findViewById<TextView>(R.id.intro_title).text = args.getString("title")
        view.findViewById<TextView>(R.id.intro_message).text = args.getString("message")
        val start = view.findViewById<View>(R.id.intro_start)
        // Other pages keep the visibility the layout gives the button.
        if (args.getBoolean("isLast")) start.visibility = View.VISIBLE
        start.setOnClickListener {
            when (val host = activity) {
                is Launch3 -> host.openApp()
                is LaunchActivity -> host.openApp()
                is LaunchActivitySimple -> host.openApp()
            }
        }
        return view
    }

    /**
     * Both lookups go through view, so before onCreateView or after the view is destroyed the call
     * changes nothing.
     */
    fun showLoadingScreen() {
        view?.findViewById<View>(R.id.intro_start)?.visibility = View.GONE
        view?.findViewById<View>(R.id.intro_progress)?.visibility = View.VISIBLE
    }

    companion object {
        fun newInstance(animation: Int, title: String, message: String, position: Int, isLast: Boolean) =
            IntroFragment().withArgs(animation, title, message, position, isLast)
    }
}
