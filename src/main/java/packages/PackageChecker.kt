/*
 * getPackageInfo throws when the package is missing, and the catch turns that into false; a null
 * context also ends in the catch and reads as not installed.
 */
package packages

import android.content.Context
import android.content.pm.PackageManager

/** Tells whether an app an offer asks for is installed. */
class PackageChecker private constructor() {
    fun isPackageInstalled(context: Context?, packageName: String): Boolean {
        return try {
            context!!.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private val instance = PackageChecker()
        fun getInstance() = instance
    }
}
