/*
 * Wraps an AppLovin MAX banner as an AdCallback. loadAd builds a MaxAdView on the fragment's
 * context, registers this object as its listener, starts the request and sets the shared loaded
 * flag straight away, so isReady follows that flag rather than the listener callbacks. getView
 * hands the created view to the caller for placement.
 */
package ads

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AppLovinBannerAd(private val fragment: Fragment) : AdCallback(), MaxAdViewAdListener {

    companion object {

    }

    private val adUnitId = "YOUR_BANNER_AD_UNIT_ID"
    private var adView: MaxAdView? = null

    /**
     * Stays null until loadAd has built the view.
     */
    override fun getView(): View? {
        return adView
    }

    override fun isReady(): Boolean {
        return isLoaded()
    }

    override fun loadAd() {
        try {
            FirebaseCrashlytics.getInstance().log("ApplovinBannerAd")
            // requireContext throws when the fragment is not attached; the catch below then logs
            // under the network name, and both adView and the loaded flag stay as they were.
            adView = MaxAdView(adUnitId, fragment.requireContext() )
            adView?.setListener(this)
            adView?.loadAd()
            setLoaded(true)
        } catch (e: Exception) {
            Log.e(getNetworkName(), "error: " + e.message)
        }
    }

    override fun reloadAd() {

    }

    override fun show() {

    }

    override fun getNetworkName(): String {
        return "CM_ApplovinBannerAd"
    }

    override fun onAdLoaded(ad: MaxAd) {

    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {

    }

    override fun onAdExpanded(ad: MaxAd) {

    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdCollapsed(ad: MaxAd) {

    }

    override fun onAdDisplayed(ad: MaxAd) {

    }

    override fun onAdHidden(ad: MaxAd) {

    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {

    }
}
