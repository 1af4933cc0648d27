/*
 * Runs on the given looper and reads each Message's bundle fields "code", "action" and "data",
 * where "data" holds JSON object text. The code picks a branch (success, -2, -8, -70 or any
 * other), and inside it the action decides which dialog method gets the parsed values:
 * password-reset results, nickname results, redeem-request logging, or opening a microtask offer
 * page. On "-70" it starts an account-creation call with itself as the handler, so the later
 * "createDummyAccount" success reply stores the new login. The fragment is shared by all branches
 * and is cast to the dialog type each action implies, so a null or mismatched fragment makes that
 * cast throw.
 */
package com.ixmemex.coinbit.features.earn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardHelper
import app.format.IntentUtil
import passwordreset.PasswordResetDialog
import app.nickname.NicknameSetDialog
import com.ixmemex.coinbit.R
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Turns API replies posted to the looper into dialog updates. The fragment is cast to a specific
 * dialog type chosen by the message's "action".
 */
class ServerAPIDialogHandler(val mContext: Context, looper: Looper, val fragment: DialogFragment?) : Handler(looper) {
    private var TAG: String = "CM_ServerAPIDialogHandler"
    override fun handleMessage(message: Message) {
        Log.i(TAG, "handle message is :" + message.data)
        val data = message.data
        val code = data.getString("code")
        val action = data.getString("action")
        var result: String?
        val resultObj: JSONObject
        var found: Int
        // A code starting with "1" counts as success; "-2", "-8" and "-70" are matched exactly. Every message must carry "code", because it is dereferenced
        // here.
        if (code.startsWith("1")) {
            // Raw JSON text of the reply; "createDummyAccount" and "micTadd" parse this value,
            // while the other actions read "data" again.
            result = data.getString("data")
            when (action) {
                "pre" -> {
                    result = data.getString("data")
                    // The cast to JSONObject is unchecked here, so data that is not a JSON object
                    // throws out of handleMessage.
                    resultObj = JSONTokener(result).nextValue() as JSONObject
                    // Defaults to 0 when the reply has no "found" key; the value goes straight to
                    // the dialog as its result code.
                    found = resultObj.optInt("found", 0)
                    val emailAddress = resultObj.optString("email", "")
                    (fragment as PasswordResetDialog).showPasswordResetResult(found, emailAddress)
                }
                "pr" -> {
                    result = data.getString("data")
                    resultObj = JSONTokener(result).nextValue() as JSONObject

                    // Unlike "pre", any "found" flag is ignored and 1 is always reported.
                    val emailAddress = resultObj.optString("email", "")
                    (fragment as PasswordResetDialog).showPasswordResetResult(1, emailAddress)
                }

                "sni" -> {
                    result = data.getString("data")
                    resultObj = JSONTokener(result).nextValue() as JSONObject
                    // A reply without an "error" key yields -4, so a missing field still reaches
                    // the dialog as a non-zero code.
                    val error = resultObj.optInt("error",-4)
                    val nick = resultObj.optString("nick","")
                    (fragment as NicknameSetDialog).showNicknameResult(error, nick)
                }


                "createDummyAccount" -> {
                    // Reply to the account re-creation sent on "-70": the new token is kept and
                    // the nickname dialog is let retry.
                    resultObj = JSONTokener(result).nextValue() as JSONObject
                    // "token" and "userId" are read with getString, so a reply missing either
                    // throws JSONException before the dialog is told anything.
                    AccountUtil.getInstance().saveLoginUser(mContext, "", resultObj.getString("token"), resultObj.getString("userId"), resultObj.optString("nick", ""), resultObj.optInt("isPappa", 0), 9)
                    (fragment as? NicknameSetDialog)?.showNicknameResult(-70, "")
                }
                "arr" -> {
                    result = data.getString("data")
                    resultObj = JSONTokener(result).nextValue() as JSONObject
                    // A reply carrying "error" ends handling with no dialog update.
                    if (resultObj.has("error")) {
                        return
                    }
                    val redeemRequests = resultObj.optJSONArray("redeemRequests")

                    // optJSONArray gives null when the key is absent or not an array; only a
                    // non-empty array is logged, and nothing else is done with it.
                    if (redeemRequests != null && redeemRequests.length() != 0) {
                        Log.d(TAG, "redeemRequests is not zero " + redeemRequests)
                    }
                }
                "micTadd" -> {
                    try {
                        val resultObj = JSONTokener(result).nextValue() as JSONObject
                        val status = resultObj.optInt("status")
                        Log.d(TAG,"apply for microtask status  ${status}")
                        val netIdTaskId = resultObj.optString("taskId")
                        Log.d(TAG,"apply for microtask netIdTaskId  ${netIdTaskId}")
                        // If the fragment is null this throws, and the catch below shows the
                        // toast.
                        val context = fragment!!.requireContext()
                        // The reply's taskId selects the locally stored task; any failure in
                        // lookup, parsing or URL building lands in the catch.
                        val localTaskJSON: String? = OfferUtil.getStoredTask(netIdTaskId,context);
                        Log.d(TAG,"apply for microtask netIdTaskId2  ${netIdTaskId}")
                        Log.d(TAG,"apply for microtask localTaskJSON  ${localTaskJSON}")
                        val localTask = JSONTokener(localTaskJSON).nextValue() as JSONObject
                        Log.d(TAG,"apply for microtask currentTask  ${localTask}")
                        Log.d(TAG,"apply for microtask netIdTaskId3  $netIdTaskId has package: ${localTask.has("package")}")
                        // The URL comes from the stored task rather than the reply, and the dialog
                        // is dismissed only after openUrl returns.
                        val pageToVisit = OfferUtil.getOfferUrl(localTask,fragment!!)
                        Log.d(TAG,"pageToVisit: $pageToVisit")
                        IntentUtil.openUrl(pageToVisit, mContext)
                        this.fragment!!.dismiss()
                    } catch (e: Exception) {
                        Log.e(TAG,"apply for microtask error : ${e.message}")
                        // No page could be opened: the user is told and the dialog closes.
                        Toast.makeText(mContext, mContext.resources.getString(R.string.problem_try_again_later), Toast.LENGTH_LONG).show()
                        // A safe call, because the failure may have come from a null fragment.
                        fragment?.dismiss()
                    }
                }
                else -> {
                    // Success codes for any other action are only logged.
                    Log.d(TAG, "Action Get Balance returned with Code " + code)
                }
            }
        } else if (code == "-2") {
            Log.d(TAG, "Unexpected error, please try again later, with code $code")
            // The -2 code is forwarded unchanged as the result to whichever dialog the action
            // names; other actions are only logged.
            if (action == "pr" || action == "pre") {
                (fragment as PasswordResetDialog).showPasswordResetResult(-2, "")
            } else if (action == "sni") {
                (fragment as NicknameSetDialog).showNicknameResult(-2, "")
            }
        } else if (code == "-8") {
            Log.d(TAG, "Unexpected error, please try again later, with code $code")
            // Same routing as -2, with -8 passed through as the result code.
            if (action == "pr" || action == "pre") {
                (fragment as PasswordResetDialog).showPasswordResetResult(-8, "")
            } else if (action == "sni") {
                (fragment as NicknameSetDialog).showNicknameResult(-8, "")
            }
        } else if (code == "-70") {
            // Either value may be null; both are passed on as they are.
            val deviceId: String? = AccountUtil.getInstance().readString(mContext, "deviceId")
            var advertisingID: String? = RewardHelper.advertisingId
            // Passing this handler makes the reply come back through handleMessage.
            CallApiTask.start(TAG, this, "createDummyAccount", deviceId, advertisingID)
            // "sni" hears back once the account is made again (the "createDummyAccount" reply).
            if (action == "pr" || action == "pre") {
                (fragment as PasswordResetDialog).showPasswordResetResult(-70, "")
            }
        } else {
            Log.d(TAG, "Unexpected error, please try again later with code: $code")
            // In this fallback "pr" always gets -2 whatever the actual code was, and "pre" gets no
            // call at all.
            if (action == "pr") {
                (fragment as PasswordResetDialog).showPasswordResetResult(-2, "")
            } else if (action == "sni") {
                // The numeric code becomes the nickname error, so "-5" gives
                // showNicknameResult(-5, badWord); a reply without data (e.g. "-22") has no badword.
                // A non-numeric code throws and is only logged.
                try {
                    // Defaults to "{}" so a reply without data parses to an empty object and
                    // badWord becomes "".
                    var result = data.getString("data", "{}")
                    resultObj = JSONTokener(result).nextValue() as JSONObject
                    val badWord = resultObj.optString("badword","")
                    (fragment as NicknameSetDialog).showNicknameResult(code.toInt(), badWord)
                }catch (e: Exception){
                    // The exception is only logged, so the nickname dialog gets no result in this
                    // case.
                    Log.e(TAG,"CallAPI.ACTION_SETNICKNAME caused an exception: ${e.message}")
                }
            }
        }
    }
}
