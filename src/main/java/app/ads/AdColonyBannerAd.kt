/*
 * Shows an AdColony banner inside a BaseFragment as an AdCallback. loadAd configures the SDK with
 * the manager's app ID only when the manager reports ads available. reloadAd then requests a
 * banner-size view for the manager's banner zone. A filled request stores the view, marks the
 * callback loaded and asks the fragment to update its banner, which can then read the view from
 * getView. A no-fill clears adReady, so the next loadAd configures and requests again.
 */
package app.ads

import android.util.Log
import android.view.View
import ads.AdCallback
import app.ui.BaseFragment
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyZone

class AdColonyBannerAd(val fragment: BaseFragment): AdCallback() {
    private var adReady: Boolean = false
    private var adView: AdColonyAdView? = null
    private var appOptions: AdColonyAppOptions? = null
    private var adOptions: AdColonyAdOptions? = null

    override fun getView(): View? {
        return adView
    }

    override fun loadAd() {
        // Readiness is cleared first so isReady reports false while a new request is pending.
        setLoaded(false)
        if (!adReady) {
            // Nothing is requested unless the manager has configured the SDK; until then adReady
            // stays false, so a later loadAd requests.
            if (AdColonyManager.instance.isAdAvailable) {
                // adReady is set before the request, so later loadAd calls skip configuring while
                // this banner is pending or shown; only onRequestNotFilled clears it.
                adReady = true
                appOptions = AdColonyAppOptions()
                AdColony.configure(fragment.requireActivity(), appOptions, AdColonyManager.instance.appId)
                reloadAd()
            }
        }
    }

    override fun reloadAd() {
        // An exception here is only printed; no listener callback then runs, so the loaded state
        // is left as it was.
        try {
            val adListener: AdColonyAdViewListener = object: AdColonyAdViewListener() {
                override fun onClicked(ad: AdColonyAdView) {
                    super.onClicked(ad)
                    Log.d("CM_AdcolonyBannerAd", "onClicked")
                }

                override fun onClosed(ad: AdColonyAdView) {
                    super.onClosed(ad)
                    Log.d("CM_AdcolonyBannerAd", "onClosed")

                }

                override fun onLeftApplication(ad: AdColonyAdView) {
                    super.onLeftApplication(ad)
                    Log.d("CM_AdcolonyBannerAd", "onLeftApplication")
                }

                override fun onOpened(ad: AdColonyAdView) {
                    super.onOpened(ad)
                    Log.d("CM_AdcolonyBannerAd", "onOpened")
                }

                override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
                    Log.d("CM_AdcolonyBannerAd", "onRequestFilled")
                    // The view is stored before setLoaded and the fragment update, so a getView
                    // call made from either already sees the new view.
                    adView = adColonyAdView
                    setLoaded(true)
                    fragment.updateBannerView()
                }

                override fun onRequestNotFilled(zone: AdColonyZone) {
                    super.onRequestNotFilled(zone)
                    Log.d("CM_AdcolonyBannerAd", "onRequestNotFilled")
                    setLoaded(false)
                    adReady = false
                }
            }

            adOptions = AdColonyAdOptions()
            AdColony.requestAdView(AdColonyManager.instance.bannerZoneId, adListener, AdColonyAdSize.BANNER, adOptions)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun isReady(): Boolean {
        // Readiness comes only from the loaded flag set by the listener, not from adReady, which
        // is also true while a request is pending.
        return isLoaded()
    }

    override fun release() {

    }

    override fun getNetworkName(): String {
        return "CM_AdcolonyBannerAd"
    }
}
