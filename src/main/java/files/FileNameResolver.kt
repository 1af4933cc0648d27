/*
 * Queries only the display-name column and reads its first row; a null context, no cursor, an
 * empty cursor or any exception in the query falls back to the Uri's last path segment.
 */
package files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** The display name of a picked file, or its last path segment; "" if neither is known. */
object FileNameResolver {
    fun getFileName(context: Context?, uri: Uri?): String {
        if (uri == null) return ""
        val name = try {
            context?.contentResolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        return name ?: uri.lastPathSegment ?: ""
    }
}
