/*
 * The MIME decoder skips line breaks in the Base64, then the whole GZIP stream is read into memory
 * as UTF-8; any failure, a null input included through !!, returns the marker.
 */
package utils

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

/** Unpacks the task definitions the backend sends: Base64 text of GZIP-compressed UTF-8 JSON. */
object CompressionUtils {
    /** The JSON text, or "error" when the input is missing or not in that form. */
    fun decompress(packed: String?): String {
        return try {
            val bytes = Base64.getMimeDecoder().decode(packed!!)
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            "error"
        }
    }
}
