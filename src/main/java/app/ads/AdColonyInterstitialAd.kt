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
        "CM_AdcolonyIntAdcolonyInterstitail initialize $initialized"
        // initialized is never reset, so only the first loadAd or reloadAd sends a request and
        // later calls do nothing.
        if (!initialized) {
            initialized = true
            val appOptions = AdColonyAppOptions()
            appOptions.setUserID(AccountUtil.sharedUserId).setKeepScreenOn(true)
            adOptions = AdColonyAdOptions()

            listener = object : AdColonyInterstitialListener() {
            override fun onOpened(ad: AdColonyInterstitial) {
                Log.d("CM_AdcolonyInt", "onOpened")
            }
            override fun onRequestNotFilled(zone: AdColonyZone) {
                Log.d("CM_AdcolonyInt", "onRequestNotFilled")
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
                fragment.updateVideoCard3(true)
            }
          }
          AdColony.requestInterstitial(AdColonyManager.instance.interstitialZoneId, listener as AdColonyInterstitialListener, adOptions)
        }
   }

    /**
     * The guard in loadAd applies here too, so this does nothing after the first load.
     */
    override fun reloadAd() {
        loadAd()
    }

    override fun isReady(): Boolean {
        "Adcolony isAdReady: $adReady"
        return adReady
    }

    override fun isLoaded(): Boolean = isReady()

    override fun show() {
        currentAd?.show()
    }

    override fun release() {
        // Does nothing until a fill has stored currentAd.
        currentAd?.destroy()
    }

    override fun getNetworkName(): String {
        return "CM_AdcolonyInt"
    }

    companion object
}
