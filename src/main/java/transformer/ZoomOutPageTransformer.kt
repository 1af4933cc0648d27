/*
 * Scale is 1 minus the absolute position but at least 0.85, and alpha maps that scale from 0.85..1
 * onto 0.5..1, e.g. position 0.1 gives scale 0.9 and alpha about 0.67; pages beyond one page away
 * only get alpha 0 and keep their other properties.
 */
package transformer

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

/**
 * Pages shrink and fade as they leave the centre.
 */
class ZoomOutPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        if (position < -1 || position > 1) {
            page.alpha = 0f
            return
        }
        val scale = max(0.85f, 1 - abs(position))
        val vMargin = page.height * (1 - scale) / 2
        val hMargin = page.width * (1 - scale) / 2
        page.translationX = if (position < 0) hMargin - vMargin / 2 else -hMargin + vMargin / 2
        page.scaleX = scale
        page.scaleY = scale
        page.alpha = 0.5f + (scale - 0.85f) / 0.15f * 0.5f
    }
}
