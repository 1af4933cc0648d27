/*
 * Drives an AppLovin MAX interstitial for the earn screen and turns each viewing into a reward
 * request. loadAd creates the ad only after the manager reports the user identified and the
 * fragment is attached. Load results update the shared loaded flag and the fragment's video card,
 * and failures retry through a Handler. show stamps a seconds timestamp that goes into the
 * tracking id and, after onAdHidden, into the reward API call, where revenue divided by the last
 * coin value is reshaped by calculateNewReward. Every display, hide or display failure triggers a
 * reload.
 */
package ads

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.RewardHelper
import android.os.Handler
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ixmemex.coinbit.features.earn.EarnFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.pow

class AppLovinInterstitialAd(private val earnFragment: EarnFragment) : AdCallback(), MaxAdListener {

    companion object {
    }

    private val adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private lateinit var interstitialAd: MaxInterstitialAd
    /**
     * Makes loadAd build the ad object once per instance; later loads go through reloadAd.
     */
    private var adRequested = false
    /**
     * Kept as a Double so it feeds pow directly; reset to zero on each successful load.
     */
    private var retryCount = 0.0
    /**
     * Epoch seconds as text, set in show and reused in onAdHidden so the reward call carries the
     * same timestamp as the tracking id.
     */
    private var lastShowTime: String? = null

    override fun getView(): View? {
        return null
    }

    override fun isReady(): Boolean {
        return isLoaded()
    }

    override fun loadAd() {
        if (AppLovinManager.instance.isUserIdentified()) {
            FirebaseCrashlytics.getInstance().log("ApplovinInterstitialAd")
            if (!adRequested && earnFragment.isAdded && earnFragment.activity != null) {
                interstitialAd = MaxInterstitialAd(adUnitId, earnFragment.requireActivity())
                interstitialAd.setListener(this)
                adRequested = true
                reloadAd()
            }
        }

    }

    override fun reloadAd() {
        // loadAd assigns interstitialAd before calling back here, so the two do not recurse; if
        // loadAd's conditions fail, nothing is requested.
        if (::interstitialAd.isInitialized) {
            interstitialAd.loadAd()
        } else {
            loadAd()
        }
    }

    override fun show() {
        // Does nothing when no ad is filled.
        if (interstitialAd.isReady) {
            lastShowTime = (System.currentTimeMillis() / 1000).toString()
            interstitialAd.showAd(
                "main_screen",
                RewardHelper.instance.buildTrackingId(
                    RewardHelper.instance.code102,
                    RewardHelper.instance.codeFive, lastShowTime!!
                )
            )
        }
    }

    override fun getNetworkName(): String {
        return "CM_ApplovinInterAd"
    }

    // Shrinks rewards above the minimum by a power that falls with log10(oldReward);
    // any precision other than 2 divides the result by ten. Never below the minimum.
    fun calculateNewReward(oldReward: Double, precisionCode: Int): Double {
        var newReward = AccountUtil.getInstance().minVideoReward
        try {
            if (oldReward > newReward) {
                var powerOf =
                    AccountUtil.getInstance().scale
                val log = log10(oldReward)
                // With oldReward 100, log is 2, so the exponent drops by 4/200 = 0.02 and the
                // result is 100 raised to (scale − 0.02).
                powerOf = powerOf - log * log / 200
                newReward = oldReward.pow(powerOf)
                if (precisionCode != 2) {
                    newReward /= 10.0
                }
                if (newReward < AccountUtil.getInstance().minVideoReward) {
                    newReward = AccountUtil.getInstance().minVideoReward
                }
            }
        } catch (e: Exception) {
        }
        return newReward
    }

    override fun onAdLoaded(ad: MaxAd) {
        retryCount = 0.0
        setLoaded(true)
        earnFragment.updateVideoCardReady(true)
    }

    // Retries with exponential backoff, capped at 64 seconds
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // The first failure waits 2 s, the third 8 s, and the seventh and later stay at 2^6 = 64
        // s.
        retryCount++
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(retryCount.coerceAtMost(6.0)).toLong())
        // A Handler built without a looper posts to the calling thread's looper.
        val handler = Handler()
        handler.postDelayed({ interstitialAd.loadAd() }, delayMillis)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // The shown ad is spent until the reload fills again.
        setLoaded(false)
        reloadAd()
    }

    override fun onAdClicked(ad: MaxAd) {

    }

    override fun onAdHidden(ad: MaxAd) {
        var precisionCode: Int
        // revenuePrecision becomes a numeric code sent to the API; only "exact" (2) keeps
        // calculateNewReward from dividing by ten, null gives −2 and any unlisted string gives 5.
        when (ad.revenuePrecision) {
            null -> {
                precisionCode = -2
            }
            "publisher_defined" -> {
                precisionCode = 1
            }
            "exact" -> {
                precisionCode = 2
            }
            "estimated" -> {
                precisionCode = 3
            }
            "undefined" -> {
                precisionCode = 4
            }
            else -> {
                precisionCode = 5
            }
        }
        // For example, revenue 0.02 with lastCoinValue 0.0001 gives 200.
        val oldReward =
            ad.revenue / AccountUtil.getInstance().lastCoinValue
        var newReward = calculateNewReward(oldReward, precisionCode)
        // Unless isPappa is set, the reward is cut toward zero to a whole number, so 7.9 becomes
        // 7.0.
        if (!AccountUtil.getInstance().isPappa) {
            newReward = newReward.toInt().toDouble()
        }
        AccountUtil.getInstance().setSessionValue(newReward)
        var valueString = ""
        try {
            valueString = ad.revenue.toString()
        } catch (ignore: Exception) {
        }
        // Stored on the fragment before the request starts.
        earnFragment.lastEarnedReward = newReward
        val token = AccountUtil.getInstance().cachedToken
        val handler = earnFragment.mHandler
        // The request repeats the code pair from show's tracking id, plus lastShowTime, the raw
        // revenue text (empty if toString failed) and the precision code.
        CallApiTask.start(
            "CM_ApplovinInterAd",
            handler,
            "re",
            token,
            newReward.toString(),
            RewardHelper.instance.code102,
            RewardHelper.instance.codeFive, lastShowTime, valueString, precisionCode.toString()
        )
        reloadAd()
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Clears the flag so isReady is false until the fresh request loads.
        setLoaded(false)
        reloadAd()
    }
}
