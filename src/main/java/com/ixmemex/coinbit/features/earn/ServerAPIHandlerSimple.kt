/*
 * Routes server API responses, delivered as Messages on the given Looper, to local state and UI
 * updates. Each message bundle carries "code", "action" and usually "data". Codes starting with
 * "1" count as success and are dispatched by action: balances, tasks, profile, reward and
 * daily-bonus values are written through AccountUtil, TaskQueue, RewardHelper and OfferUtil, and
 * then the fragment or the activity is notified. A "-70" code starts a createDummyAccount call
 * with this handler as its receiver, so that call's response also comes back through
 * handleMessage. A "-22" code opens a dialog.
 */
package com.ixmemex.coinbit.features.earn

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.RewardHelper
import dialogs.AccountSetupDialog
import dialogs.ActivityErrorDialog
import app.tasks.TaskQueue
import app.ui.BaseFragment
import utils.CompressionUtils
import com.ixmemex.coinbit.features.launchsimple.LaunchActivitySimple
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONTokener
import org.json.JSONObject

/**
 * Either fragment or activity may be null, so most callbacks use safe calls; the branch taken
 * decides which of the two receives the result.
 */
class ServerAPIHandlerSimple(
    val mContext: Context,
    looper: Looper,
    val fragment: BaseFragment?,
    val activity: LaunchActivitySimple?,
) : Handler(looper) {

    private var TAG = "CM_ServerAPIHandlerSimple"

    override fun handleMessage(message: Message) {
        FirebaseCrashlytics.getInstance().log(TAG)
        val bundle = message.data
        // A missing code becomes "", which matches none of the prefixes below and ends up in the
        // final fbt check.
        val responseCode = bundle.getString("code", "")
        val action = bundle.getString("action")
        // Only the prefix is compared, so "1" and "100" are both treated as success.
        if (responseCode.startsWith("1")) {
            val response = bundle.getString("data")
            if (action != null) {
                when (action) {
                    "ba" -> {
                        // getString and getJSONArray throw when "balance" or "tasks" is absent,
                        // and the empty catch then skips everything after that point, including
                        // the profile, reward and token steps.
                        try {
                            val jo = JSONTokener(response).nextValue() as JSONObject
                            val newBalance = jo.getString("balance")
                            AccountUtil.getInstance().saveString(mContext, "balance", newBalance)
                            val tasks = jo.getJSONArray("tasks")
                            TaskQueue.instance.setInProgressTasks(tasks)
                            fragment?.updateBalance(newBalance)
                            fragment?.updateInProgressTasks()
                            activity?.getResponse(action, "")
                            val newProfile = jo.optJSONObject("profile")
                            if (newProfile != null) {
                                AccountUtil.getInstance().updateProfile(newProfile)

                                // minimum app version required by the server
                                val minVer = newProfile.optInt("mv", 0)

                                // An update prompt appears only when the server minimum is above
                                // 13015. For example, mv 13020 triggers it, while 13015 or a
                                // missing mv (read as 0) does not.
                                if (minVer > 0 && minVer > 13015) {
                                    fragment?.updateApp()
                                }
                            }
                            // When "ir" is missing, the current RewardHelper.maxCount is written
                            // back unchanged.
                            RewardHelper.setMaxCount(
                                jo.optInt(
                                    "ir",
                                    RewardHelper.maxCount
                                )
                            )
                            val newRewardObject = jo.optJSONObject("newReward")
                            if (newRewardObject != null) {
                                val rewardKey = newRewardObject.getString("name")
                                val newLevel = newRewardObject.optInt("level", 0)
                                val rewardAmount = newRewardObject.getString("payout")
                                RewardDialogUtil.createReward(
                                    rewardAmount,
                                    rewardKey,
                                    newLevel
                                )
                            }
                            // With fbNeeded equal to 1, the stored firebase token is sent under
                            // the "fbt" action. Unlike the -70 branch, no handler is passed to
                            // CallApiTask here.
                            val firebaseTokenNeeded = jo.optInt("fbNeeded", 0)
                            if (firebaseTokenNeeded == 1) {
                                val token = AccountUtil.getInstance().cachedToken
                                // The activity context is preferred, then the fragment's context.
                                // With neither one present the token is "", and the call below is
                                // skipped.
                                val firebaseToken = if (activity != null) AccountUtil.getInstance()
                                    .readString(
                                        activity.applicationContext,
                                        "firebaseToken"
                                    ).toString() else if (fragment != null) AccountUtil.getInstance()
                                    .readString(fragment.requireContext(), "firebaseToken").toString() else ""
                                if (firebaseToken != "") CallApiTask.start(
                                    TAG,
                                    null,
                                    "fbt",
                                    token,
                                    firebaseToken
                                )
                            }
                        } catch (e: Exception) {
                        }
                    }
                    "db" -> {
                        // For "db", result, am and balance are read directly from the bundle, not
                        // parsed from the JSON data.
                        val result = bundle.getString("result", "0")
                        if (result == "1") {
                            val bonus = bundle.getString("am", "0")
                            // This requires the fragment to be an EarnFragment; the cast throws
                            // for any other fragment, including null.
                            val f = fragment as EarnFragment
                            // The reward value and counter stored by the "dbs" branch are reset to
                            // zero once the bonus has been claimed.
                            AccountUtil.getInstance().setRewardValue(0.0)
                            AccountUtil.getInstance().setCounter(0)
                            val newBalance = bundle.getString("balance", "0")
                            f.addDailyReward(true, true, bonus)
                            f.updateBalance(newBalance)
                            AccountUtil.getInstance().saveString(mContext, "balance", newBalance)
                        }
                    }
                    "re" -> {
                        // Unlike the neighbouring branches, there is no try here, so a parse
                        // failure propagates out of handleMessage.
                        val jo = JSONTokener(response).nextValue() as JSONObject
                        val newBalance = jo.getString("balance")
                        fragment?.updateBalance(newBalance)
                        AccountUtil.getInstance().saveString(mContext, "balance", newBalance)
                    }
                    "dbs" -> {
                        try {
                            val jo = JSONTokener(bundle.getString("data")).nextValue() as JSONObject
                            // getJSONObject throws if "dailybonus" is absent, and the catch then
                            // leaves all three stored values untouched. The defaults are amount
                            // 0.0, remaining 0 and total 3.
                            val newRewardObject = jo.getJSONObject("dailybonus")
                            AccountUtil.getInstance().setRewardValue(newRewardObject.optDouble("amount", 0.0))
                            AccountUtil.getInstance().setCounter(newRewardObject.optInt("remaining", 0))
                            AccountUtil.getInstance().setMaxRetries(newRewardObject.optInt("total", 3))

                            val f = fragment as EarnFragment
                            f.addDailyReward(true, false, "0")
                        } catch (e: Exception) {
                        }
                    }
                    "micTget" -> {
                        val jo = JSONTokener(response).nextValue() as JSONObject
                        val tasks = jo.getJSONArray("tasks")
                        TaskQueue.instance.setCompletedTasks(tasks)
                        fragment?.updateInProgressTasks()
                    }
                    "micTgetTaskDef" -> {
                        val compressedJSONTask = bundle.getString("data")
                        // CompressionUtils returns the string "error" on failure, and in that case
                        // nothing is saved or refreshed.
                        var taskJson = CompressionUtils.decompress(compressedJSONTask)
                        if (taskJson != "error") {
                            OfferUtil.saveTask(taskJson, mContext)
                            fragment?.refreshView()
                        }
                    }
                    "createDummyAccount" -> {
                        var responseStr = bundle.getString("data")
                        val json = (JSONTokener(responseStr).nextValue() as JSONObject)
                        val userObj = json.getJSONObject("user")
                        // The defaults newUser 1 and type 0 send a sparse response down the create
                        // path.
                        val newUser = userObj.optInt("newUser", 1)
                        val type = userObj.optInt("type", 0)
                        // Only an existing user (newUser 0) of type 1 takes this path. It stores
                        // just the user id, with no auth token, and asks the activity to log in.
                        if (newUser == 0 && type == 1) {
                            //switch to another Account: userId is given
                            val userIdInt = json.optInt("userId", 0)
                            // The id comes from the top-level object; a missing id is stored as
                            // "0".
                            AccountUtil.getInstance().setUserId("" + userIdInt)
                            val email = userObj.optString("email", "")
                            activity?.getResponse(action, "loginRequired", userIdInt, email)
                        } else {
                            //Default creation with userId, save for new and reused user as well
                            val authToken = json.getString("token")
                            val userId = json.getString("userId")
                            val name = json.optString("nick", "")
                            val role = json.optInt("isPappa", 0)
                            AccountUtil.getInstance().setUserId("" + userId)
                            AccountUtil.getInstance().saveLoginUser(
                                mContext,
                                "",
                                authToken,
                                userId,
                                name,
                                role,
                                9
                            )
                            AccountUtil.getInstance().updateProfile(json.getJSONObject("profile"))
                            RewardHelper.setMaxCount(
                                json.optInt(
                                    "ir",
                                    RewardHelper.maxCount
                                )
                            )
                            // A missing hasReferrer is stored as 1.
                            val hasReferrer = json.optInt("hasReferrer", 1)
                            AccountUtil.getInstance().saveInt(
                                mContext,
                                "user_has_referrer_set", hasReferrer
                            )

                            fragment?.refreshView()
                            // An existing user that reaches this branch, meaning type is not 1, is
                            // reported as loginPassed; every other user is reported as newUser.
                            if (newUser == 0) {
                                activity?.getResponse(action, "loginPassed")
                            } else {
                                activity?.getResponse(action, "newUser")
                            }
                        }
                    }
                    "fbt" -> {
                        activity?.getResponse(action, responseCode.toString())
                    }
                    else -> "Action Get Balance returned with Code $responseCode"
                }
            }
        } else if (responseCode.startsWith("-70")) {
            // The account is recreated from the stored deviceId and RewardHelper.advertisingId.
            // Passing this handler routes the response back into the createDummyAccount branch
            // above.
            val deviceId = AccountUtil.getInstance().readString(mContext, "deviceId")
            val advertisingId = RewardHelper.advertisingId
            CallApiTask.start(
                "CM_LaunchActivity",
                this,
                "createDummyAccount",
                deviceId,
                advertisingId
            )
        } else if (responseCode.startsWith("-22")) {
            try {
                // Without an activity, the account setup dialog is shown on the fragment's
                // manager. With an activity, the error dialog is shown instead.
                if (activity == null) {
                    val dialog = AccountSetupDialog()
                    dialog.setCreatorFragment(fragment)
                    if (fragment != null) {
                        dialog.show(fragment.requireFragmentManager() ?: return, "")
                    }
                } else {
                    val newFragment: DialogFragment = ActivityErrorDialog()
                    activity?.supportFragmentManager?.let { newFragment.show(it, "") }
                }
            } catch (e: Exception) {
            }
        } else if (responseCode.startsWith("-2")) {
        } else if (action == "fbt") {
            // This check is reached only for codes that match none of the earlier prefixes, so an
            // fbt failure whose code starts with "-2" or "-70" never reaches the activity.
            activity?.getResponse(action, responseCode.toString())
        }
    }
}
