/*
 * Formats a string resource with arg as its only format argument.
 */
package resource

import android.content.Context

/** Reads the app's string resources. */
class AndroidResourceManager(private val context: Context) {
    fun getString(resId: Int, arg: String): String = context.getString(resId, arg)
}
