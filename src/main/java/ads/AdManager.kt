/*
 * A single shared instance sets up the ad networks and, for each screen, wraps the network chosen
 * by AccountUtil's flags in a BannerAd. Both create methods return null when no flag matches, so
 * callers must cope with having no ad.
 */
package ads

import android.app.Activity
import app.account.AccountUtil
import app.ads.AdColonyBannerAd
import app.ads.AdColonyInterstitialAd
import app.ads.AdColonyManager
import app.ads2.DackAdsBannerAdapter
import app.ads2.DackAdsManager
import app.ui.BaseFragment
import com.ixmemex.coinbit.features.earn.EarnFragment

/**
 * Picks the ad network from the profile flags (code 102 AppLovin, 104 AdColony, 115 house ads)
 * and creates the screens' ads.
 */
class AdManager private constructor() {

    companion object {
        @JvmStatic
        val instance = AdManager()
    }

    /**
     * Sets up all three networks, whichever one the profile currently picks.
     */
    fun initialize(activity: Activity) {
        AppLovinManager.instance.initialize(activity)
        AdColonyManager.instance.configure(activity)
        DackAdsManager.instance.init(activity)
    }

    /**
     * Resets AppLovin and re-checks the AdColony SDK; the house ads of DackAdsManager are left as
     * they are.
     */
    fun refreshNetwork(activity: Activity) {
        AppLovinManager.instance.reset(activity)
        AdColonyManager.instance.ensureSdk(activity)
    }

    fun createRewardAd(fragment: EarnFragment): BannerAd? {
        val account = AccountUtil.instance
        // The first matching branch wins, so AppLovin is chosen over AdColony when both flags are
        // set; each branch also needs its network to be ready.
        return when {
            account.isAppLovinRewarded() && AppLovinManager.instance.isUserIdentified() -> BannerAd(AppLovinInterstitialAd(fragment))
            account.isAdColonyRewarded() && AdColonyManager.instance.isAdAvailable -> BannerAd(AdColonyInterstitialAd(fragment))
            else -> null
        }
    }

    /** Creates the banner of the network the profile picks and requests its ad. */
    fun createBannerAd(fragment: BaseFragment): BannerAd? {
        val account = AccountUtil.instance
        return when {
            account.isAppLovinBanner() -> BannerAd(AppLovinBannerAd(fragment))
            account.isAdColonyBanner() -> BannerAd(AdColonyBannerAd(fragment))
            account.isDackBanner() -> BannerAd(DackAdsBannerAdapter(fragment).also { DackAdsManager.instance.registerBanner(it) })
            else -> null
        }?.also { it.load() }
    }
}
