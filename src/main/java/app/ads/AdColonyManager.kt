/*
 * Holds the AdColony IDs and one shared instance that tracks whether the SDK has been configured.
 * configure runs AdColony.configure once, marks ads available and tells the earn fragment to
 * refresh its reward ad elements. ensureSdk calls configure only when querying the SDK version
 * throws.
 */
package app.ads

import android.app.Activity
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.ixmemex.coinbit.features.earn.EarnFragment

class AdColonyManager {
    val appId: String = "YOUR_ADCOLONY_APP_ID"
    val interstitialZoneId: String = "YOUR_ADCOLONY_INTERSTITIAL_ZONE_ID"
    val bannerZoneId: String = "YOUR_ADCOLONY_BANNER_ZONE_ID"

    private var initialized = false
    var isAdAvailable: Boolean = false
        private set
    var earnFragment: EarnFragment? = null

    private constructor()

    companion object {
        val instance = AdColonyManager()
    }

    /**
     * Any exception from AdColony.getSDKVersion() leads to configure.
     */
    fun ensureSdk(activity: Activity) {
        try {
            AdColony.getSDKVersion()
        } catch (e: Exception) {
            isAdAvailable = false
            configure(activity)
        }
    }

    fun configure(activity: Activity) {
        if (!initialized) {
            initialized = true
            AdColony.configure(
                activity, AdColonyAppOptions(),
                appId
            )
            isAdAvailable = true
            // This runs only on the first configure; a null earnFragment skips the refresh.
            earnFragment?.updateRewardAdElements()
        }
    }

}
