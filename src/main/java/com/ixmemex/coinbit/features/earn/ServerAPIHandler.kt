/*
 * Applies server replies, delivered as Android messages, to local account state and to the screen.
 * Each message carries a Bundle with a "code", an "action" naming the request and usually a "data"
 * JSON string. A code starting with "1" dispatches on the action, while codes containing "-70",
 * "-22" or "-2" take recovery or error paths. Successful replies are first written through the
 * AccountUtil, TaskQueue, OfferUtil and RewardHelper singletons, and then the owning fragment or
 * LaunchActivity is asked to redraw. Either owner may be null, and several branches cast the
 * fragment to EarnFragment or DashboardView, so the handler must be created by the screen whose
 * actions it serves.
 */
package com.ixmemex.coinbit.features.earn

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.RewardHelper
import dialogs.AccountSetupDialog
import dialogs.ActivityErrorDialog
import app.tasks.TaskQueue
import app.ui.BaseFragment
import app.ui.DashboardView
import utils.CompressionUtils
import com.ixmemex.coinbit.features.launch.LaunchActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * handleMessage runs on the thread of the given looper, so the fragment and activity calls below
 * happen on that thread.
 */
internal class ServerAPIHandler(val mContext: Context, looper: Looper,
                       val fragment: BaseFragment?,
                       val activity: LaunchActivity?): Handler(looper) {


    /**
     * Used both as the crash-log breadcrumb and as the caller tag when this handler starts the fbt
     * request.
     */
    private var TAG = "CM_ServerAPIHandler"

    override fun handleMessage(message: Message) {
        // Leaves a breadcrumb in the crash log for every reply, before any parsing can throw.
        FirebaseCrashlytics.getInstance().log(TAG)
        var msg = message
        var replyData: Bundle = msg.data
        val result = replyData.getString("code")
        val action = replyData?.getString("action")
        // Success is matched by prefix, so any code beginning with 1 enters the action switch;
        // every other code falls to the ordered error checks below.
        if (result.startsWith("1")) {
            when (action) {
                "db" -> {
                    try {
                        // This result is the reply's own field inside the bundle, not the outer
                        // code. It defaults to "0", so a reply without it credits nothing.
                        val result = replyData.getString("result", "0")
                        if (result == "1") {
                            val bonusAmountProcessed = replyData.getString("am", "0")
                            (fragment as EarnFragment).apply {

                                // After a claim the stored reward amount and counter are reset to
                                // zero before the fragment redraws the daily reward with the
                                // credited amount.
                                AccountUtil.instance.setRewardValue(0.toDouble())
                                AccountUtil.instance.setCounter(0)

                                val balance = replyData.getString("balance", "0")
                                addDailyReward(true, true, bonusAmountProcessed)
                                updateBalance(balance)
                                AccountUtil.instance.saveString(mContext, "balance", balance)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                "dbs" -> {
                    try {

                        val code = replyData.getString("data")

                        // A malformed reply is absorbed by the catch below before any of the three
                        // values is stored.
                        val jsonObject: JSONObject =
                            JSONTokener(code).nextValue() as JSONObject
                        val dailybonus=jsonObject.getJSONObject("dailybonus") as JSONObject
                        val amount=dailybonus.optDouble("amount",0.0)
                        // Missing fields fall back to no remaining claims and a total of 3. For
                        // example, {"dailybonus":{"amount":5}} stores 5.0, counter 0 and max
                        // retries 3.
                        val cc=dailybonus.optInt("remaining",0)
                        val total=dailybonus.optInt("total",3)
                        AccountUtil.instance.setRewardValue(amount)
                        AccountUtil.instance.setCounter(cc)
                        AccountUtil.instance.setMaxRetries(total)
                        (fragment as EarnFragment).apply {
                            addDailyReward(true, false, "0")

                        }
                    } catch (e: Exception) {
                    }
                }
                "re" -> {
                    try {
                        val json: JSONObject =
                            JSONTokener(replyData?.getString("data")).nextValue() as JSONObject
                        // getString makes balance required: without it the catch drops the reply
                        // before anything is saved.
                        var balance = json.getString("balance")
                        AccountUtil.instance.saveString(mContext, "balance", balance)
                        // The amount defaults to 0.0 and becomes lastEarnedReward. The same
                        // fragment is then used as both EarnFragment and DashboardView to redraw
                        // the balance, the tasks and the daily reward.
                        var amount = json.optDouble("amount", 0.0)
                        (fragment as EarnFragment).apply {
                            lastEarnedReward = amount
                        }
                        (fragment as DashboardView).updateBalance(balance)
                        (fragment as DashboardView).updateInProgressTasks()
                        (fragment as DashboardView).refreshView()
                        (fragment as EarnFragment).addDailyReward(true, false, "0")
                    } catch (e: Exception) {
                    }
                }
                "ba" -> {
                    try {
                        val json: JSONObject =
                            JSONTokener(replyData?.getString("data")).nextValue() as JSONObject
                        val balance = json.getString("balance")
                        // Balance is the only required field; every other key in this reply is
                        // optional and read with a default.
                        AccountUtil.instance.saveString(mContext, "balance", balance)
                        // A reply without "tasks" leaves the in-progress tasks as they are, and
                        // the rest still runs.
                        val tasks: JSONArray? = json.optJSONArray("tasks")
                        if (tasks != null) TaskQueue.instance.setInProgressTasks(tasks)
                        if(activity!=null) {
                            // The activity is notified after the tasks are stored and before the
                            // profile, level and country updates below.
                            activity.handleResponse(action, "")
                        }
                        var pr=json.optJSONObject("profile")
                        if(pr!=null) {
                            AccountUtil.instance.updateProfile(pr)

                            var minVer:Int=pr.optInt("mv",0)
                            // 13015 is the version code of this build
                            if(minVer>0 && minVer>13015) {
                                fragment?.updateApp()
                            }

                        }
                        // When "ir" is absent the current maxCount is passed back, so the limit
                        // stays unchanged.
                        RewardHelper.setMaxCount(json.optInt("ir",RewardHelper.maxCount))
                        val level=json.optInt("rc",0)
                        AccountUtil.instance.setUserLevel(level)

                        val reward=json.optJSONObject("newReward");
                        if(reward!=null)
                        {
                            // Its own catch keeps a malformed reward object from aborting the
                            // token, country and balance steps that follow.
                            try {
                                val cpName=reward.optString("name", "")
                                val canvasUrl=reward.optString("payout", "")
                                val rlevel=reward.optInt("level", 0)
                                RewardDialogUtil.createReward(canvasUrl,cpName,rlevel)
                            }
                            catch (e: Exception) {
                            }
                        }
                        // The flag is compared as text, so only the integer 1 asks for a token
                        // upload; 0, 2 or a missing key do not.
                        val firebaseTokenNeeded = json.optInt("fbNeeded", 0).toString()
                        if (firebaseTokenNeeded == "1") {
                            val appToken =
                                AccountUtil.instance.getCachedToken()
                            var fbToken: String
                            // The stored token is read from the activity's application context
                            // when there is one, otherwise from the fragment's context. With
                            // neither owner it is empty, which skips the upload below.
                            fbToken = if (activity != null) {
                                AccountUtil.instance
                                    .readString(
                                        activity.applicationContext,
                                        "firebaseToken"
                                    ).toString()
                            } else {
                                if (fragment != null) {
                                    AccountUtil.instance.readString(
                                        fragment.requireContext(),
                                        "firebaseToken"
                                    ).toString()
                                } else {
                                    ""
                                }
                            }

                            if(fbToken!="") {
                                // Started with a null handler, unlike the createDummyAccount
                                // request further down, which passes this handler.
                                CallApiTask.start(TAG, null,"fbt", appToken, fbToken)
                            }
                        }

                        // A VPN flag overrides the reported country and stores "vpn" instead.
                        // Otherwise a non-empty code is lowercased, so "DE" becomes "de", and an
                        // empty one leaves the stored country as it is.
                        val vpn = json.optInt("vpn", 0)
                        if (vpn == 1) {
                            AccountUtil.instance.updateCountry("vpn", 0)
                        } else {
                            val countryCode = json.optString("country", "")
                            if (countryCode != "") {
                                AccountUtil.instance.updateCountry(countryCode.lowercase(), 0)
                            }
                        }

                        // Runs last, so the fragment redraws after profile, level, reward and
                        // country have been stored.
                        fragment?.updateBalance(balance)
                        fragment?.updateInProgressTasks()
                    } catch (e: Exception) {
                        Log.e(TAG, "balance reply error : " + e.message)
                    }
                }
                "hi" -> try {
                      // Unlike the other replies, this data is a JSON array, and it replaces the
                      // stored extra array.
                      var jsonHidden: JSONArray = JSONTokener(
                        replyData?.getString("data")
                    ).nextValue() as JSONArray
                    AccountUtil.instance.setExtraArray(jsonHidden)
                    fragment?.updateInProgressTasks()
                } catch (e: Exception) {}
                "micTget" -> {
                    try {
                        val jsonObject: JSONObject =
                            JSONTokener(replyData?.getString("data")).nextValue() as JSONObject
                        val tasks = jsonObject.optJSONArray("tasks")
                        // optJSONArray gives null when "tasks" is missing, and that null is passed
                        // to setCompletedTasks unchanged.
                        TaskQueue.instance.setCompletedTasks(tasks)
                        fragment?.updateInProgressTasks()
                    } catch (e: Exception) {
                    }
                }
                "micTActive" -> {
                    try {

                        val compressedJSON = replyData.getString("data")

                        val jo: JSONObject =
                            JSONTokener(compressedJSON).nextValue() as JSONObject
                        // result and status default to 0 and taskText to null when absent, and all
                        // three go to showTask as they are.
                        val result=jo.optInt("result",0)
                        val status=jo.optInt("status",0)
                        val taskText=jo.optJSONObject("task")

                        (fragment as EarnFragment).showTask(result,status,taskText)

                    } catch (e: Exception) {
                    }
                }
                "fbt" -> activity?.handleResponse(action,result.toString())
                "micTgetTaskDef" -> {
                    try {

                        val compressedJSONTask = replyData.getString("data")

                        // decompress reports failure by returning the string "error", so only a
                        // decoded task definition is saved and shown.
                        val taskJSON =
                            CompressionUtils.decompress(compressedJSONTask)
                        if (taskJSON != "error") {
                            OfferUtil.saveTask(taskJSON, mContext)
                            fragment?.refreshView()
                        }
                    } catch (e: Exception) {
                    }
                }
                "createDummyAccount" -> {
                        try {
                            val jsonObject =
                                JSONTokener(replyData?.getString("data")).nextValue() as JSONObject
                            // token and userId are required, and a missing one drops the whole
                            // reply; nick defaults to empty and isPappa to 0.
                            val token = jsonObject.getString("token");

                            val userId = jsonObject.getString("userId");
                            val nick = jsonObject.optString("nick", "")
                            val pappa = jsonObject.optInt("isPappa", 0)
                            // The empty second argument and the final 9 are fixed values for every
                            // account created through this reply.
                            AccountUtil.instance.saveLoginUser(
                                mContext,
                                "",
                                token,
                                userId,
                                nick,
                                pappa,
                                9
                            )
                            AccountUtil.instance.updateProfile(jsonObject.getJSONObject("profile"));

                            fragment?.refreshView()
                            // The activity is told only after the login user and profile have been
                            // stored.
                            activity?.handleResponse(action, "")
                        } catch (e: Exception) {
                        }
                    }
            }
        } else if(result.contains("-70")) {
            // Requests the action that the createDummyAccount branch above handles, passing this
            // handler together with the stored deviceId and the advertising id.
            CallApiTask.start(
                "CM_LaunchActivity", this,
                "createDummyAccount",
                AccountUtil.instance.readString(
                    mContext,
                    "deviceId"
                ), RewardHelper.advertisingId
            )

        } else if(result.contains("-22")) {
            // This check must come before the plain "-2" check, because "-22".contains("-2") is
            // true and that branch would otherwise swallow it.
            try {
                // Without an activity, the account setup dialog is shown on the fragment's
                // manager; with one, the activity's error dialog is shown instead.
                if (activity == null) {
                    val accountSetupDialog = AccountSetupDialog()
                    // Showing a dialog after the owner's state is saved throws
                    // IllegalStateException, which the catch below absorbs, so the reply is
                    // dropped instead of crashing the app.
                    accountSetupDialog.setCreatorFragment(fragment)
                    fragment?.requireFragmentManager()
                        ?.let {
                            accountSetupDialog.show(
                                it,
                                ""
                            )
                        }

                } else {
                    val errorDialog = ActivityErrorDialog()
                    activity?.supportFragmentManager
                        ?.let {
                            errorDialog.show(
                                it,
                                ""
                            )
                        }
                }
            }
            catch (e: IllegalStateException) {

            }
        } else if (result.contains("-2")) {
            // unexpected server error, nothing else is done
        } else {
            // Only a failed fbt reply is forwarded, with its raw code, so the activity also learns
            // of the failure; other failed actions are ignored.
            if(action == "fbt") {
                activity?.handleResponse(action,result.toString())
            }
        }
    }
}
