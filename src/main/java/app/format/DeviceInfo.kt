/*
 * Each helper reads the platform directly on every call and keeps no state.
 */
package app.format

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale

/** Device facts sent to the backend. */
object DeviceInfo {
    /** Maker, model and Android release, e.g. "Google Pixel 7 14". */
    @JvmStatic
    fun getDeviceValue(): String = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}"

    /** Total RAM in bytes, as text. */
    @JvmStatic
    fun getRamTotal(context: Context): String {
        // getMemoryInfo fills this holder in place, so the holder is created first and read
        // afterwards.
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.totalMem.toString()
    }

    /** The SIM country, else the network country, else the locale's country (ISO code). */
    @JvmStatic
    fun getUserCountry(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // An empty code falls through to the next source. The telephony codes come back in lower
        // case (e.g. "us"), while the locale's code is upper case ("US") and can itself be empty.
        return tm?.simCountryIso?.takeIf { it.isNotEmpty() } ?: tm?.networkCountryIso?.takeIf { it.isNotEmpty() }
            ?: Locale.getDefault().country
    }
}
