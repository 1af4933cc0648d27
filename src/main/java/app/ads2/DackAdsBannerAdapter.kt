/*
 * Connects the shared ad list to the AdCallback interface. loadAd takes the ad at the manager's
 * current index, advances the index so the next adapter gets a different ad, and wraps the ad in a
 * new BannerAdView. Each adapter loads at most once.
 */
package app.ads2

import android.view.View
import androidx.fragment.app.Fragment
import ads.AdCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray

class DackAdsBannerAdapter(private val fragment: Fragment) : AdCallback() {
    private var loaded = false
    private var bannerView: BannerAdView? = null
    private var adUnitId = "YOUR_AD_UNIT_ID"

    override fun getNetworkName(): String =
        "CM_DackAdsBanner"

    /**
     * Valid only after a successful loadAd; before that bannerView is null and the cast throws.
     */
    override fun getView(): View =
        bannerView as View

    override fun loadAd() {
        try {
            FirebaseCrashlytics.getInstance().log("DackAdsBannerAd")

            // While the manager is not ready, nothing happens and loaded stays false, so a later
            // call can retry. An exception inside the block also leaves the adapter unloaded.
            if (!loaded && DackAdsManager.instance.isReady()) {
                val ads: JSONArray = DackAdsManager.instance.ads!!
                val index: Int = DackAdsManager.instance.adIndex
                val theAd = ads.getJSONObject(index)
                DackAdsManager.instance.advance()
                bannerView = BannerAdView(fragment.requireContext())
                bannerView!!.bindAd(theAd)
                loaded = true
                setLoaded(true)
            }
        } catch (e: Exception) {
        }
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun release() {
    }
}
