/*
 * Both helpers write at debug level through android.util.Log; logo uses CM_Account when no tag is
 * given.
 */
package app.account

import android.util.Log

/** Debug logging for the account classes. */
object Logger2 {
    fun logIt(tag: String, message: String) {
        Log.d(tag, message)
    }
}

/** Logs this text under the given tag. */
fun String.logo(tag: String = "CM_Account") {
    Log.d(tag, this)
}
