/*
 * Process-wide singleton that starts the AppLovin SDK once with MAX mediation and consent set to
 * true. In the init callback it sets the stored userId as the user identifier and marks the user
 * identified, which interstitials check before loading. An attached earn fragment is told to
 * refresh its reward ad elements, and reset clears both flags to force a full reinitialization.
 */
package ads

import app.account.AccountUtil
import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.ixmemex.coinbit.features.earn.EarnFragment

class AppLovinManager private constructor() {
    private var initialized: Boolean = false
    private var userIdentified: Boolean = false
    /**
     * When this is null as the init callback runs, no fragment is notified.
     */
    var earnFragment: EarnFragment? = null

    companion object {
        val instance = AppLovinManager()
    }

    fun reset(activity: Activity) {
        // userIdentified is cleared first, so interstitial loads stay blocked until the new init
        // callback fires.
        userIdentified = false
        initialized = false
        initialize(activity)
    }

    fun initialize(activity: Activity) {
        if (initialized) {
            return
        }
        // Set before initializeSdk, so repeated calls while init is pending start no second one.
        initialized = true
        AppLovinSdk.getInstance(activity.applicationContext).mediationProvider = "max"
        AppLovinPrivacySettings.setHasUserConsent(true, activity.applicationContext)
        AppLovinSdk.getInstance(activity.applicationContext)
            .initializeSdk({ configuration: AppLovinSdkConfiguration ->
                AppLovinSdk.getInstance(activity.applicationContext)
                    .setUserIdentifier(
                        AccountUtil.getInstance().readString(activity, "userId")
                    )
                userIdentified = true
                if (earnFragment != null) {
                    earnFragment?.updateRewardAdElements()
                }
            })
    }

    fun isUserIdentified(): Boolean {
        return userIdentified
    }
}
