/*
 * Carries the drawable, request and metadata of a successful ImageRequest, with value equality
 * over all three fields.
 */
package image.request

import android.graphics.drawable.Drawable

/** The result of a successful [ImageRequest]. */
internal class SuccessResult(
    override val drawable: Drawable,
    override val request: ImageRequest,
    val metadata: DrawableHolder.ResultMetadata
) : DrawableHolder() {

    @Suppress("CheckResult")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is SuccessResult &&
            drawable == other.drawable &&
            request == other.request &&
            metadata == other.metadata
    }

    @Suppress("CheckResult")
    override fun hashCode(): Int {
        // Folds the same three fields that equals compares, multiplying by 31 at each step, so
        // equal results hash alike.
        var result = drawable.hashCode()
        result = 31 * result + request.hashCode()
        result = 31 * result + metadata.hashCode()
        return result
    }

    override fun toString() = "SuccessResult(drawable=$drawable, request=$request, metadata=$metadata)"
}
