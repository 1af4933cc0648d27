package app.ads

import android.util.Log
import android.view.View
import app.account.AccountUtil
import ads.AdCallback
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone
import com.ixmemex.coinbit.features.earn.EarnFragment

class AdColonyInterstitialAd(val fragment: EarnFragment): AdCallback() {
    private var initialized: Boolean = false
    private var adReady: Boolean = false
    private var currentAd: AdColonyInterstitial? = null
    private var adOptions: AdColonyAdOptions? = null
    private var readyAd: AdColonyInterstitial? = null
    private var listener: AdColonyInterstitialListener? = null

    override fun getView(): View? {
        return TODO("Not yet implemented")
    }

    override fun loadAd() {
        // initialized stays set while a request is pending or its ad is unshown; a no-fill or a
        // show clears it, so the next loadAd or reloadAd requests again.
        if (!initialized) {
            initialized = true
            val appOptions = AdColonyAppOptions()
            appOptions.setUserID(AccountUtil.sharedUserId).setKeepScreenOn(true)
            AdColony.setAppOptions(appOptions)
            adOptions = AdColonyAdOptions()

            listener = object : AdColonyInterstitialListener() {
            override fun onOpened(ad: AdColonyInterstitial) {
                Log.d("CM_AdcolonyInt", "onOpened")
            }
            override fun onRequestNotFilled(zone: AdColonyZone) {
                Log.d("CM_AdcolonyInt", "onRequestNotFilled")
                initialized = false
            }
            override fun onExpiring(ad: AdColonyInterstitial) {
                // Requests again with this same listener and the shared adOptions.
                AdColony.requestInterstitial(AdColonyManager.instance.interstitialZoneId, this, adOptions)
                Log.d("CM_AdcolonyInt", "onExpiring")
            }

            override fun onRequestFilled(ad: AdColonyInterstitial) {
                // The filled ad is kept in both readyAd and currentAd, and the flag is set before
                // the fragment refreshes its card.
                readyAd = ad
                adReady = true
                currentAd = ad
                fragment.updateVideoCardReady(true)
            }
          }
          AdColony.requestInterstitial(AdColonyManager.instance.interstitialZoneId, listener as AdColonyInterstitialListener, adOptions)
        }
   }

    /**
     * The guard in loadAd applies here too, so this requests only when no request is pending and
     * no unshown ad is held.
     */
    override fun reloadAd() {
        loadAd()
    }

    override fun isReady(): Boolean {
        return adReady
    }

    override fun isLoaded(): Boolean = isReady()

    override fun show() {
        currentAd?.show()
        // A shown ad is spent: it is no longer ready, and the next reloadAd requests another.
        adReady = false
        initialized = false
    }

    override fun release() {
        // Does nothing until a fill has stored currentAd.
        currentAd?.destroy()
    }

    override fun getNetworkName(): String {
        return "CM_AdcolonyInt"
    }
}
