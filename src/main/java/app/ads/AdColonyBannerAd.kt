package app.ads

import android.util.Log
import android.view.View
import app.adbase.AdCallback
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
    private var adContainer: AdColonyAppOptions? = null
    private var adOptions: AdColonyAdOptions? = null

    override fun getView(): View? {
        return adView as View
    }

    override fun loadAd() {
        // Readiness is cleared first so isAdReady reports false while a new request is pending.
        setReadyFlag(false)
        // adReady guards the configure-and-request path and stays true until a no-fill resets it,
        // so repeated loadAd calls send no duplicate requests.
        if (!adReady) {
            adReady = true
            // Nothing is requested unless the manager has configured the SDK.
            if (AdColonyManager.instance.isAdAvailable) {
                adContainer = AdColonyAppOptions()
                AdColony.configure(fragment.requireActivity(), adContainer, AdColonyManager.instance.appId)
                reloadAd()
            }
        }
    }

    override fun reloadAd() {
        try {
            // A fresh listener and options object are built on every reload.
            val adListener: AdColonyAdViewListener = object: AdColonyAdViewListener() {
                override fun g(ad: AdColonyAdView) {
                    super.g(ad)
                    Log.d("CM_AdcolonyBannerAd", "onClicked")
                }

                override fun h(ad: AdColonyAdView) {
                    super.h(ad)
                    Log.d("CM_AdcolonyBannerAd", "onClosed")

                }

                override fun i(ad: AdColonyAdView) {
                    super.i(ad)
                    Log.d("CM_AdcolonyBannerAd", "onLeftApplication")
                }

                override fun j(ad: AdColonyAdView) {
                    super.j(ad)
                    Log.d("CM_AdcolonyBannerAd", "onOpened")
                }

                override fun k(adColonyAdView: AdColonyAdView) {
                    Log.d("CM_AdcolonyBannerAd", "onRequestFilled")
                    // The view and ready flag are stored before updateBannerView so the fragment
                    // reads the new banner.
                    adView = adColonyAdView
                    setReadyFlag(true)
                    "adReady set to : ${getReadyFlag()}"
                    fragment.updateBannerView()
                }

                override fun onRequestNotFilled(zone: AdColonyZone) {
                    super.onRequestNotFilled(zone)
                    Log.d("CM_AdcolonyBannerAd", "onRequestNotFilled")
                    setReadyFlag(false)
                    // Clearing adReady lets the next loadAd request again.
                    adReady = false
                    "adReady set to : ${getReadyFlag()}"
                }
            }

            adOptions = AdColonyAdOptions()
            AdColony.requestAdView(AdColonyManager.instance.bannerZoneId, adListener, AdColonyAdSize.d, adOptions)

        } catch (e: Exception) {
            // Failures are printed and swallowed, leaving the ready flag unchanged.
            e.printStackTrace()
            "Adcolony reloadAd exception $e"
        }
    }

    override fun isAdReady(): Boolean {
        "isAdReady returning: ${getReadyFlag()}"
        return getReadyFlag()
    }

    override fun release() {

    }

    override fun getNetworkName(): String {
        return "CM_AdcolonyBannerAd"
    }

    companion object
}
