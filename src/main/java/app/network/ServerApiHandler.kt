/*
 * Dispatches server replies by their "action" key to the matching NetworkFragment update. Each
 * reply with code "1" has its "data" parsed as a JSON object and passed to the fragment. For
 * "refco", the handler also stores the referral code before it asks the fragment to reload it. A
 * code of "-2" is only logged, and every other code is ignored.
 */
package app.network

import app.account.AccountUtil
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Responses are dispatched on the looper's thread, and every fragment update runs there, so pass the
 * main looper when those updates touch views.
 */
class ServerApiHandler(
    private val context: Context,
    looper: Looper,
    private val networkFragment: NetworkFragment
) : Handler(looper) {

    private var TAG = "CM_ServerAPIHandlerN"

    override fun handleMessage(msg: Message) {
        FirebaseCrashlytics.getInstance().log(TAG)
        Log.d(TAG, "handle message is :" + msg.data)
        val bundle = msg.data
        val code = bundle.getString("code")
        val action = bundle.getString("action")
        // The code is compared as a string. A missing code matches neither branch, so the reply is
        // dropped without a log.
        if (code.equals("1")) {
            when (action) {
                "ri" -> {
                    var jsonObject: JSONObject
                    val userAllRewards = bundle.getString("data")
                    try {
                        // The catch covers both parsing and the fragment update. A non-object
                        // payload, or an exception thrown inside updateEarnings, is only logged.
                        jsonObject = JSONTokener(userAllRewards).nextValue() as JSONObject
                        networkFragment.updateEarnings(jsonObject)
                    } catch (e: Exception) {
                        Log.d(TAG, "action " + action + " got exception : " + e.message)
                    }

                }
                "rl" -> {
                    var jsonObject: JSONObject
                    val userAllRewards = bundle.getString("data")
                    try {
                        jsonObject = JSONTokener(userAllRewards).nextValue() as JSONObject
                        networkFragment.updateReferralList(jsonObject)
                    } catch (e: Exception) {
                        Log.d(TAG, "action " + action + " got exception : " + e.message)
                    }

                }
                "rrl" -> {
                    var jsonObject: JSONObject
                    val userAllRewards = bundle.getString("data")
                    try {
                        jsonObject = JSONTokener(userAllRewards).nextValue() as JSONObject
                        networkFragment.updateRewardList(jsonObject)
                    } catch (e: Exception) {
                        Log.d(TAG, "action " + action + " got exception : " + e.message)
                    }

                }
                "refco" -> {
                    val referralString = bundle.getString("data")
                    try {
                        // As for the other actions, a payload that is not a JSON object is only
                        // logged and nothing is saved.
                        val jsonObject = JSONTokener(referralString).nextValue() as JSONObject
                        Log.d(TAG, "this is referral jsonObject " + jsonObject)
                        // A reply without "rcode" still overwrites the stored referral code with
                        // an empty string.
                        val refCode = jsonObject.optString("rcode", "")
                        // The value is stored before reloadReferralCode is called, so the new code
                        // is already in storage when the reload starts.
                        AccountUtil.getInstance().saveString(context, "referral_code", refCode)
                        networkFragment.reloadReferralCode()
                    } catch (e: Exception) {
                        Log.d(TAG, "action " + action + " got exception : " + e.message)
                    }
                }
                else -> Log.d(TAG, "Action  returned with Code " + code)
            }
        } else if (code.equals("-2")) {
            Log.d(TAG, "Unexpected error, please try again later, with code " + code)
        }
    }

}
