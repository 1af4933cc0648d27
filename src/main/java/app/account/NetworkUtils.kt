/*
 * Treats a missing context, a missing connectivity service or no active network as offline.
 */
package app.account

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** True when the active network is connected; false without a context. */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
