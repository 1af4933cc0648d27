/*
 * A thin forwarder: every call goes straight to the wrapped AdCallback, so what it does depends on
 * which network wrapper AdManager passed in.
 */
package ads

import android.view.View

/**
 * An ad as the screens hold it: a banner or a rewarded video of whichever network AdManager
 * picked.
 */
class BannerAd(private val ad: AdCallback) {
    val networkName: String
        get() = ad.getNetworkName()

    fun isLoaded(): Boolean {
        return ad.isLoaded()
    }

    fun load() {
        ad.loadAd()
    }

    /**
     * Calls reloadAd, which does nothing for wrappers that keep AdCallback's default.
     */
    fun preload() {
        ad.reloadAd()
    }

    fun show() {
        ad.show()
    }

    fun getAdView(): View? {
        return ad.getView()
    }

    fun destroy() {
        ad.release()
    }
}
