/*
 * FragmentPagerAdapter calls getItem only for a position it has no stored fragment for, so each
 * call builds a fresh page from string resources and raw animations. Positions 0 to 3 get plain
 * IntroFragments; any other position, which with getCount 5 is only 4, gets a LaunchFragment with
 * isLast true, the only page that shows the start button.
 */
package intro

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ixmemex.coinbit.R

/**
 * Launch3's intro: four pages, then the start page (index 4, where the skip button jumps).
 */
class IntroPagerAdapter(fm: FragmentManager, private val context: Context) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /** The fragment most recently built by getItem. */
    var currentFragment: Fragment? = null
        private set

    override fun getCount() = 5

    override fun getItem(position: Int): Fragment {
        fun s(id: Int) = context.getString(id)
        currentFragment = when (position) {
            0 -> IntroFragment.newInstance(R.raw.smiley_stack, s(R.string.intro_coin_title), s(R.string.intro_coin_message), position, false)
            1 -> IntroFragment.newInstance(R.raw.btcwallet, s(R.string.intro_earn_title), s(R.string.intro_earn_message), position, false)
            2 -> IntroFragment.newInstance(R.raw.graph, s(R.string.intro_track_title), s(R.string.intro_track_message), position, false)
            3 -> IntroFragment.newInstance(R.raw.lock, s(R.string.intro_secure_title), s(R.string.intro_secure_message), position, false)
            else -> LaunchFragment().withArgs(R.raw.smiley_stack, s(R.string.intro_title_1), s(R.string.intro_desc_1), position, true)
        }
        return currentFragment!!
    }
}
