/*
 * Each ad network wrapper subclasses this and must supply its view, readiness, first load and
 * network name. reloadAd, show and release do nothing unless overridden, and setLoaded stores the
 * flag that the default isLoaded returns.
 */
package ads

import android.view.View

/**
 * Base of the ad network wrappers (AppLovin, AdColony, the house ads of app.ads2). isLoaded, the
 * loaded flag unless a wrapper keeps its fill otherwise, is what BannerAd reports to the screens.
 */
abstract class AdCallback {
    private var loaded = false

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    open fun isLoaded(): Boolean {
        return loaded
    }

    abstract fun getView(): View?

    abstract fun isReady(): Boolean

    /** First request: sets the network up where needed and asks for an ad. */
    abstract fun loadAd()

    /** Asks again for an ad. */
    open fun reloadAd() {
    }

    open fun show() {
    }

    open fun release() {
    }

    abstract fun getNetworkName(): String
}
