/*
 * Keeps one process-wide array of ads fetched from the server, with a rotating index into it. load
 * sends a single "bad" request, and its reply reaches ResponseHandler on the main thread. The
 * handler parses the array, marks the manager ready and calls loadAd on every registered banner
 * adapter. Adapters then read the ad at adIndex and call advance.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.account.AccountUtil
import app.account.CallApiTask
import org.json.JSONArray
import org.json.JSONTokener

class DackAdsManager private constructor() {
    private var ready = false
    private var initialized = false
    var ads: JSONArray? = null
    var adIndex = 0
        private set
    private var adUnitId = "YOUR_AD_UNIT_ID"
    private var banners: ArrayList<DackAdsBannerAdapter>? = null

    /**
     * Before load runs, banners is null and the banner is dropped. The handler loads only the
     * banners registered when the reply arrives.
     */
    fun registerBanner(banner: DackAdsBannerAdapter) {
        banners?.add(banner)
    }

    fun init(activity: Activity) {
        if (!initialized) {
            ready = false
            initialized = false
            load(activity)
        }
    }

    fun isReady(): Boolean {
        return ready
    }

    /**
     * Wraps at the array length: with 3 ads the index goes 0, 1, 2, then back to 0.
     */
    fun advance() {
        adIndex++
        if (ads != null && adIndex == ads!!.length()) {
            adIndex = 0
        }
    }

    fun load(activity: Activity) {
        // initialized is set before the request is sent and is never cleared, so only the first
        // call sends a request.
        if (!initialized) {
            banners = ArrayList()
            initialized = true
            val handler = ResponseHandler(
                activity.applicationContext,
                Looper.getMainLooper()!!
            )
            handler.setManager(this)
            CallApiTask.start("CM_DackAdView", handler, "bad", AccountUtil.getInstance().cachedToken, adUnitId)
        }
    }

    companion object {
        val instance: DackAdsManager = DackAdsManager()
    }

    class ResponseHandler(private val mContext: Context, looper: Looper) : Handler(looper) {

        private var manager: DackAdsManager? = null

        fun setManager(manager: DackAdsManager?) {
            this.manager = manager
        }

        override fun handleMessage(message: Message) {
            val data = message.getData()
            val code = data.getString("code")
            val actionCode = data.getString("action")
            // Only a reply whose code starts with "1" for the "bad" action is used. A reply that
            // is not a JSON array fails the cast, is caught, and leaves ready false.
            if (code.startsWith("1") && actionCode == "bad") {
                try {
                    val resultsString: String? = data.getString("data")
                    val resultsJSON = JSONTokener(
                        resultsString
                    ).nextValue() as JSONArray
                    // ads is stored before ready is set because adapters read ads!! as soon as
                    // isReady returns true.
                    manager?.ads = resultsJSON
                    manager?.ready = true
                    for (banner: DackAdsBannerAdapter in manager?.banners!!) {
                        banner.loadAd()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
