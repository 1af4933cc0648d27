/*
 * Collects the device id, advertising id and messaging token, builds tracking ids, and limits
 * rewarded videos by count and cooldown. The object is a single instance, also exposed as instance
 * and getInstance. All stored state goes through AccountUtil.instance:
 * "rewardedVideoLastClickedTime" in Unix seconds and "rewardedVideoDisplayCount".
 * recordRewardShown raises the count, and canShowRewardedVideo compares it with videoCount and the
 * elapsed time with videoTime. resetRewardTimer or the cooldown path sets the count back to zero.
 * The range texts come from sessionValue and countryLevel.
 */
package app.account

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

object RewardHelper {
    @JvmField val instance = this
    fun getInstance() = this
    private val code401="401"
    private val code301="301"
    val codeNone = "0"
     val code100 = "100"
     val code102 = "102"
     val code104 = "104"
     val code115 = "115"
     private val code103 = "103"
    val codeFive = "5"
    /**
     * This runs asynchronously. The token is saved, and "firebaseTokenNew" set to true, only when
     * the task succeeds. A failure leaves the stored values unchanged.
     */
    fun fetchFirebaseToken(context: Context) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onFirebaseTokenComplete(context, task)
        }
    }
    private fun onFirebaseTokenComplete(context: Context, task: Task<String>) {
        if (task.isSuccessful) {
            val token = task.result.toString()
            "getFBToken found fbToken: $token".logo()
            AccountUtil.instance.saveString(context, "firebaseToken", token)
            AccountUtil.instance.saveBoolean(context, "firebaseTokenNew", true)
        }
    }

    internal var maxCount = 1000
    fun getMaxCount() = maxCount
    fun setMaxCount(value: Int) { maxCount = value }

    /**
     * countryLevel 3 gives 100, level 2 gives 50 and anything else gives 25. So netId "7", adType
     * "rv" and transactionId "99" at level 2 give
     * "appId_13015_netId_7_adType_rv_tId_99_reward_50__".
     */
    fun buildTrackingId(netId: String, adType: String, transactionId: String): String {
        val rewardValue = when {
            AccountUtil.instance.countryLevel == 3 -> 100
            AccountUtil.instance.countryLevel == 2 -> 50
            else -> 25
        }

        return "appId_13015_netId_${netId}_adType_${adType}_tId_${transactionId}_reward_${rewardValue}__"
    }

    /**
     * getAdvertisingIdInfo blocks and throws on the main thread, so it runs on this thread. Any
     * failure is only logged, and advertisingId keeps its previous value.
     */
    private class IdfaFetchThread(private val context: Context) : Thread() {
        override fun run() {
            try {
                val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                advertisingId = adInfo.id.toString()
                "DeviceIDFA_ID is: $advertisingId".logo()
            } catch (e: Exception) {
                "cannot get idfa ${e.message}".logo()
            }
        }
    }
    /**
     * The background thread writes this value. Reads return the initial value until that fetch
     * finishes.
     */
    internal var advertisingId = ""
    fun getAdvertisingId() = advertisingId
    fun fetchAdvertisingId(context: Context) {
        // The device id sent by getNode and createDummyAccount (prefs "deviceId") is stored here,
        // at the start of every launch screen.
        AccountUtil.instance.saveString(context, "deviceId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        val idfaThread = IdfaFetchThread(context)
        // A fetch starts only while the id is still empty. Calls after a success skip it, but a
        // call during a running fetch starts a second thread.
        if (advertisingId == "") {
            idfaThread.start()
        }
    }
    fun getRemainingTime(context: Context): Long {
        val currentTime = System.currentTimeMillis() / 1000
        val lastClickedTime = AccountUtil.instance.readLong(context, "rewardedVideoLastClickedTime")
        // Gives videoTime minus the seconds since the last click, which turns negative once the
        // cooldown is over. For example, videoTime 600 and a click 100 s ago give 500. A null
        // stored value makes !! throw.
        val timeDifference = AccountUtil.instance.videoTime - (currentTime - lastClickedTime!!)
        "remaining time is : $timeDifference".logo()
        return timeDifference
    }
    fun getRewardRangeText(): String {
        return if(AccountUtil.instance.isPappa) getPappaRangeText() else getCoinRangeText()
    }
    fun getCoinRangeText(): String{

        var rewardMax: Int
        var rewardMin: Int
        val curReward = getRewardAmount()
        if(curReward <= 0.0) {
            return if (AccountUtil.instance.countryLevel == 3) {
                "10 - 10,000"
            } else if (AccountUtil.instance.countryLevel == 2) {
                "5 - 5,000"
            } else {
                "1 - 250"
            }

        }
        // Min is 40% and max is 200% of the session value, both truncated. Min is at least 1 and
        // the shown max is at least 35, so 10 gives "4 - 35" and 100 gives "40 - 200".
        rewardMin = (curReward * 0.4).toInt()
        if(rewardMin <=1 ) rewardMin = 1

        rewardMax = (curReward * 2.0).toInt()
        if(rewardMax > 35){
            return "$rewardMin - ${rewardMax}"
        }else return "$rewardMin - 35"
    }
    fun getPappaRangeText(): String{

        var rewardMax: Double
        var rewardMin: Double
        val curReward = getRewardAmount()
        if(curReward <= 0.0){
            return if(AccountUtil.instance.countryLevel == 3) {
                "0.1 - 100"
            }else if(AccountUtil.instance.countryLevel == 2){
                "0.05 - 50"
            }else{
                "0.01 - 5"
            }
        }

        // Works like the coin range, with floors of 0.01 and 0.3. formatNumber gives two decimals
        // only while isPappa is set, so 1.0 gives "0.40 - 2.00" and 0.1 gives "0.04 - 0.3".
        rewardMin = (curReward * 0.4)
        if(rewardMin <= 0.01 ) rewardMin = 0.01
        rewardMax = (curReward * 2.0)
        val str1 = OfferUtil.instance.formatNumber(rewardMin)
        val str2 = OfferUtil.instance.formatNumber(rewardMax)
        if(rewardMax > 0.3){

            return "$str1 - ${str2}"
        }else return "$str1 - 0.3"
    }
    fun getRewardAmount(): Double{
        // Non-positive and NaN session values both give 0.0, which the range texts treat as having
        // no session.
        val rewardAmount = if(AccountUtil.instance.sessionValue > 0.0) AccountUtil.instance.sessionValue else  0.0
        return rewardAmount
    }
    fun resetRewardTimer(context: Context) {
        val currentTime = System.currentTimeMillis() / 1000
        AccountUtil.instance.saveLong(context, "rewardedVideoLastClickedTime", currentTime)
        AccountUtil.instance.saveInt(context, "rewardedVideoDisplayCount", 0)
    }
    fun recordRewardShown(context: Context){
        val currentTime = System.currentTimeMillis() / 1000
        val rewardCount = AccountUtil.instance.readInt(context, "rewardedVideoDisplayCount")
        AccountUtil.instance.saveLong(context, "rewardedVideoLastClickedTime", currentTime)
        // Stores the current time and adds one to the count. A null stored count makes !! throw.
        AccountUtil.instance.saveInt(context, "rewardedVideoDisplayCount", rewardCount!! + 1)
    }
    /**
     * Below videoCount shows, this is always allowed. At or above it, it is allowed only after
     * more than videoTime seconds have passed since the last click. On that path the time and
     * count are reset only when startNow is true.
     */
    fun canShowRewardedVideo(context: Context, startNow: Boolean): Boolean {
        var lastClickedTime = AccountUtil.instance.readLong(context, "rewardedVideoLastClickedTime")!!
        // A stored 0 means no click yet and is read as now. If startNow is set while under the
        // limit, that time is saved and the cooldown window starts.
        if (lastClickedTime == 0L) lastClickedTime = System.currentTimeMillis() / 1000

        val currentDisplayCount = AccountUtil.instance.readInt(context, "rewardedVideoDisplayCount") ?: 0

        // This branch never changes the count, because only recordRewardShown raises it. For
        // example, videoCount 3, count 3, videoTime 600 and a click 700 s ago pass the strict
        // check below and return true. With startNow set, the count is also reset to 0.
        if (currentDisplayCount < AccountUtil.instance.videoCount) {
            if (startNow) {
                AccountUtil.instance.saveLong(context, "rewardedVideoLastClickedTime", lastClickedTime)
            }
            return true
        } else {
            val currentTime = System.currentTimeMillis() / 1000
            val timeSinceLastClick = currentTime - lastClickedTime
            val requiredInterval = AccountUtil.instance.videoTime
            if (timeSinceLastClick > requiredInterval) {
                if (startNow) {
                    AccountUtil.instance.saveLong(context, "rewardedVideoLastClickedTime", currentTime)
                }
                if (startNow) {
                    AccountUtil.instance.saveInt(context, "rewardedVideoDisplayCount", 0)
                }
                if (startNow) resetRewardTimer(context)
                return true
            } else {
                return false
            }
        }
    }



}
