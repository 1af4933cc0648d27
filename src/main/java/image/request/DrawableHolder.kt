/*
 * Subclasses supply the drawable, which may be null, and the request it answers.
 */
package image.request

import android.graphics.drawable.Drawable

/** The result of an [ImageRequest]. */
abstract class DrawableHolder {
    abstract val drawable: Drawable?
    abstract val request: ImageRequest

    /** Details of how the result was loaded. */
    class ResultMetadata
}
