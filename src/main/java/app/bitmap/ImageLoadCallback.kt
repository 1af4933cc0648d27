/*
 * Callback contract for image loads: it reports status codes, filters bitmaps, receives keyed
 * results and builds a Glide request for each key.
 */
package app.bitmap

import android.graphics.Bitmap
import com.bumptech.glide.RequestBuilder

interface ImageLoadCallback {
    fun onStatusCode(statusCode: Int)
    fun acceptBitmap(bitmap: Bitmap): Boolean
    fun onResult(key: BitmapKey, bitmap: Bitmap, isUserAvatar: Boolean, position: Int)
    fun createRequest(key: BitmapKey): RequestBuilder<*>?
}
