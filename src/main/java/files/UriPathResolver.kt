/*
 * File Uris are answered from the Uri alone; any other scheme needs a context for a one-column
 * query, and a null context, an empty cursor or an exception in the query gives null.
 */
package files

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** The file path behind a picked image: a file Uri's path or the media store's DATA column; null if none. */
object UriPathResolver {
    fun getPath(context: Context?, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        return try {
            context?.contentResolver?.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
