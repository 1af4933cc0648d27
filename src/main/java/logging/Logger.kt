/*
 * Both methods share one tag, so filtering by it shows debug lines and errors together.
 */
package logging

import android.util.Log

/** Debug log lines and caught errors of the picker screens. */
object Logger {
    private const val TAG = "CM_Logger"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logError(error: Throwable) {
        Log.e(TAG, error.message, error)
    }
}
