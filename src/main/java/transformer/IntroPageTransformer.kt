/*
 * Alpha is 1 minus the distance from the centre, e.g. 0.3 gives 0.7, and 0 from one page away.
 */
package transformer

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * Pages fade out as they slide away.
 */
class IntroPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.alpha = if (abs(position) >= 1) 0f else 1 - abs(position)
    }
}
