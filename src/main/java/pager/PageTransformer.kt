/*
 * For positions in (-1, 0] the leaving page is pushed back by the distance it moved and faded,
 * e.g. -0.25 gives a shift of width/4 and alpha 0.75; other pages move normally and are opaque
 * below 1.
 */
package pager

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

/**
 * The incoming page slides in over the outgoing one, which stays in place and fades.
 */
class PageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position <= 0 && position > -1) {
            page.translationX = page.width * -position
            page.alpha = 1 - abs(position)
        } else {
            page.translationX = 0f
            page.alpha = if (position < 1) 1f else 0f
        }
    }
}
