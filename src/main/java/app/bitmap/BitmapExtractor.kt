/*
 * Gets the bitmap behind a holder's drawable, or null when that drawable is absent or is not a
 * BitmapDrawable.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import image.request.DrawableHolder

object BitmapExtractor {

    fun getBitmap(holder: DrawableHolder): Bitmap? {
        return extractBitmap(holder)
    }

    private fun extractBitmap(holder: DrawableHolder): Bitmap? {
        return (holder.drawable as? BitmapDrawable)?.bitmap
    }
}
