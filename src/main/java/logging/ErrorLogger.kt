/*
 * Writes the message and stack trace at error level under a fixed tag.
 */
package logging

import android.util.Log

/** Logs caught errors. */
object ErrorLogger {
    fun log(error: Throwable) {
        Log.e("CM_ErrorLogger", error.message, error)
    }
}
