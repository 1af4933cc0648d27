/*
 * Checks that Parameters keeps every entry but puts only the ones with a cache key into
 * toStringMap. Also checks that BitmapExtractor returns the very bitmap held by a SuccessResult's
 * BitmapDrawable.
 */
package image.request

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import app.bitmap.BitmapExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageRequestTest {
    @Test
    fun parametersKeepOnlyCacheKeys() {
        // "tag" is given null as its third argument, so it stays among the entries (checked by map
        // below) but is left out of toStringMap.
        val params = Parameters.EMPTY.newBuilder().set("size", 100, "100").set("tag", Any(), null).build()
        assertEquals(mapOf("size" to "100"), params.toStringMap())
        assertEquals(listOf("size", "tag"), params.map { it.first })
        assertTrue(Parameters.EMPTY.isEmpty())
    }

    @Test
    fun bitmapExtractorReadsSuccessResult() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val result = SuccessResult(BitmapDrawable(null, bitmap), ImageRequest(), DrawableHolder.ResultMetadata())
        assertSame(bitmap, BitmapExtractor.getBitmap(result))
    }
}
