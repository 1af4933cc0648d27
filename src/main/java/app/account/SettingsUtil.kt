/*
 * Reads and writes integer user settings in the private "UserSettings" preferences file and caches
 * two of them in companion fields. loadSettings fills maxOfferCount (default 15) and
 * hideDailyBonusCompleted (default 0), so the cache is current only after it has run.
 * setIntSetting also refreshes the maxOfferCount cache when it writes that key. Every method
 * catches exceptions, prints them and falls back to a default instead of throwing.
 */
package app.account

import android.content.Context
import android.content.SharedPreferences

class SettingsUtil private constructor() {
    private val logTag = "CM_SettingsUtil"
    /**
     * A null context throws inside the try and is caught, so the cached values keep their previous
     * state.
     */
    fun loadSettings(context: Context?) {
        try {
            val settings = context!!.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            maxOfferCount = settings.getInt("maxOfferCount", defaultMaxOfferCount)
            hideDailyBonusCompleted = settings.getInt("hideDailyBonusCompleted", 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns 0 for a missing key or on any error, such as a value of another type stored under
     * the key. The result is never null.
     */
    fun getIntSetting(c: Context, key: String?): Int? {
        var ret = 0
        try {
            val settings = c.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            ret = settings.getInt(key, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    /**
     * A null value throws at !!, is caught, and returns false with nothing written. This method
     * never refreshes the hideDailyBonusCompleted cache.
     */
    fun setIntSetting(c: Context, key: String?, value: Int?): Boolean {
        var ret = false
        try {
            "setValueInt : $value".logo(logTag)
            val settings = c.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = settings.edit()
            editor.putInt(key, value!!)
            editor.commit()
            if (key == "maxOfferCount") {
                maxOfferCount = value
            }
            ret = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    companion object {
        @JvmField val instance = SettingsUtil()
        @JvmStatic fun getInstance() = instance
        val defaultMaxOfferCount = 15
        var maxOfferCount = defaultMaxOfferCount
        var hideDailyBonusCompleted = 0
    }
}
