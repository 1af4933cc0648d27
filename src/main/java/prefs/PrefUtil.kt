/*
 * Each call opens the private UserSettings file by name; setters use apply, which updates the
 * in-memory values at once and writes to disk later, so a following get already sees the new
 * value. getString also turns a null result into the default.
 */
package prefs

import android.content.Context

/** The user's app settings (currency, country, first-launch flag) in the "UserSettings" file. */
object PrefUtil {
    private fun prefs(context: Context) = context.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

    @JvmStatic fun getString(context: Context, key: String, defValue: String): String = prefs(context).getString(key, defValue) ?: defValue
    @JvmStatic fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()
    @JvmStatic fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean = prefs(context).getBoolean(key, defValue)
    @JvmStatic fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()
}
