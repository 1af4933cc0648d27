/*
 * Receives server API results as Android messages and routes each one by the "code" and "action"
 * strings in its bundle. Codes starting with "1" carry a payload in "data", either compressed or
 * plain JSON. The payload is parsed and written into the AccountUtil, TaskQueue, OfferUtil and
 * RewardHelper singletons, and then the optional fragment or Launch3 activity is told to redraw or
 * continue. Other code prefixes trigger account re-creation, a setup or error dialog, or only a
 * log line. Some branches start further CallApiTask requests, and the "-70" branch passes this
 * handler in to receive the reply.
 */
package com.ixmemex.coinbit.features.earn

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.RewardHelper
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.ixmemex.coinbit.features.launch3.Launch3
import com.google.firebase.crashlytics.FirebaseCrashlytics
import utils.CompressionUtils
import dialogs.AccountSetupDialog
import dialogs.ActivityErrorDialog
import org.json.JSONObject
import org.json.JSONTokener
import app.tasks.TaskQueue
import app.ui.BaseFragment

/**
 * Either fragment or activity may be null. UI calls mostly go through null-safe calls, so a
 * handler built for the activity skips fragment updates and the other way round. The exceptions
 * are the branches that cast fragment to EarnFragment.
 */
class ServerAPIHandlerLaunch3(val mContext: Context,looper: Looper, val fragment: BaseFragment?,val activity: Launch3?): Handler(looper) {

    /**
     * Used both as the log tag and as the caller name passed to CallApiTask.start.
     */
    private var TAG = "CM_ServerAPIHandlerLaunch3"

    /**
     * The outcome depends first on the string prefix of code, then on action; per action, the keys
     * "data", "result", "am" or "balance" are also read from the bundle.
     */
    override fun handleMessage(msg: Message) {
        FirebaseCrashlytics.getInstance().log(TAG)
        Log.d(TAG, "handle message is :${msg.data}")
        var bundle = msg.data
        var code = bundle.getString("code")
        var action = bundle.getString("action")

        var taskJson: String



        if ( code?.startsWith("1") as Boolean) {
            var data = bundle.getString("data")
            when (action) {

                "micTgetTaskDef"  -> {
                    var compressedJSONTask = bundle.getString("data")
                    Log.d(TAG,"compressedJSONTask is : $compressedJSONTask")
                    // The string "error" is treated as a failed decompression, and in that case
                    // nothing is saved or refreshed.
                    taskJson = CompressionUtils.decompress(compressedJSONTask)
                    Log.d(TAG,"taskJson is : $taskJson")
                    if (taskJson != "error") {
                        OfferUtil.saveTask(taskJson,mContext) // only save if data is valid
                        // A null fragment skips the refresh.
                        fragment?.refreshView()
                    }
                }


                "getNode" -> {
                    // The data object must hold a "node" string. The node is stored before the
                    // activity is notified with "createDummyAccount" as the next step.
                    var dataJSON = JSONTokener(data).nextValue() as JSONObject
                    var serverNode=dataJSON.getString("node")
                     Log.d(TAG,"serverNode collected from server:"+serverNode)

                    AccountUtil.instance.saveServerNode(mContext,serverNode)
                    activity?.handleResponse(action!!,"createDummyAccount",0,"")
                }
                "fbt" -> {

                    // A successful fbt only forwards the code string to the activity; non-success
                    // fbt codes are forwarded the same way at the end of handleMessage.
                    activity?.handleResponse(action!!,code.toString(),0,"")
                }

                "dbs" -> { //  daily bonus state returned by the server

                    try {
                        var data = bundle.getString("data")
                        var dataJSON = JSONTokener(data).nextValue() as JSONObject
                        var dailyBonus = dataJSON.getJSONObject("dailybonus")
                        // Missing fields fall back to amount 0.0, remaining 0 and total 3. For
                        // example, {"dailybonus":{"amount":2.5}} stores reward 2.5, counter 0 and
                        // max retries 3.
                        AccountUtil.instance.setRewardValue(dailyBonus.optDouble("amount", 0.0))

                        AccountUtil.instance.setCounter(dailyBonus.optInt("remaining",0))
                        AccountUtil.instance.setMaxRetries(dailyBonus.optInt("total", 3))
                        // The cast throws if fragment is null or not an EarnFragment. The catch
                        // below then logs it, so the values already stored are kept but the UI
                        // does not change.
                        var earnFragment: EarnFragment = fragment as EarnFragment
                        earnFragment?.addDailyReward(true, false, "0")

                    } catch (e: Exception) {
                        Log.d(TAG, "apply for microtask error : ${e.message}")
                    }

                }

                "db" -> { //  daily bonus action returned , now process dialogs

                    // Only result "1" counts as a claimed bonus, and "0" is used when the key is
                    // absent. Any other value leaves state and UI unchanged.
                    var result = bundle.getString("result", "0")
                     Log.d(TAG, "Get Daily Bonus result collected. result: $result")
                    if (result == "1") {
                        var amountProcessed:String = bundle.getString("am", "0")
                        var earnFragment: EarnFragment = fragment as EarnFragment
                        // Reward value and counter are reset to zero. The fragment then shows the
                        // processed amount "am" and the new balance, which is also persisted.
                        AccountUtil.instance.setRewardValue(0.00)
                        AccountUtil.instance.setCounter(0)
                        var balance = bundle.getString("balance", "0")
                        earnFragment.addDailyReward(true, true, amountProcessed)
                        earnFragment.updateBalance(balance)
                        AccountUtil.instance.saveString(mContext,"balance",balance!!) // store the new balance
                         Log.d(TAG, "Get Daily Bonus result collected. Now updating fragment and bonusAmountProcessed: $amountProcessed")
                    }
                }
                "re" -> {
                    // The data object must hold a "balance" string. The UI is updated before the
                    // balance is persisted.
                    var dataJSON = JSONTokener(data).nextValue() as JSONObject
                    var balance=dataJSON.getString("balance")
                    Log.d(TAG, "Action Add Reward new Balance returned with balance " +balance)
                    fragment?.updateBalance(balance)
                    AccountUtil.instance.saveString(mContext,"balance",balance!!) // store the new balance

                }
                "ba"-> { //  Update tasks
                    // All of ba runs inside one try. A missing "balance" or "tasks" key stops
                    // every later step, including the activity callback, and the exception is only
                    // logged.
                    try {
                        var data = bundle.getString("data")
                        var dataJSON = JSONTokener(data).nextValue() as JSONObject
                        var balance = dataJSON.getString("balance")
                        AccountUtil.instance.saveString(mContext,"balance",balance!!) // store the new balance
                        var tasks = dataJSON.getJSONArray("tasks")
                        TaskQueue.instance.setInProgressTasks(tasks!!)

                        // processing profile and checking for mobile version update requirement
                        val profile = dataJSON.optJSONObject("profile")
                        if (profile!=null) {
                            AccountUtil.instance.updateProfile(profile)
                            var minVer = profile!!.optInt("mv",0)

                            Log.d(TAG,"versions . Current app version: 13015 minVer:  "+minVer)

                            // Compares the server minimum "mv" with the fixed value 13015, which
                            // the log labels as the current version. For example, mv 13020 asks
                            // the fragment to update the app, while mv 0 or 13015 does nothing.
                            if ((minVer>0) && (13015<minVer)) {
                                fragment?.updateApp()
                            }
                        }

                        // When "ir" is absent, the current RewardHelper.maxCount is written back
                        // unchanged. "rc" defaults to user level 0.
                        val iRequired = dataJSON.optInt("ir", RewardHelper.maxCount)
                        RewardHelper.setMaxCount(iRequired)
                        AccountUtil.instance.setUserLevel(dataJSON.optInt("rc", 0))


                        var newReward = dataJSON.optJSONObject("newReward")
                        Log.d("CM_AccountUtil", "newRewardObject: " + newReward)
                        // A reward dialog is created only when a newReward object is present. Its
                        // "name" and "payout" are required, and a missing one throws into the
                        // catch.
                        if (newReward != null) {
                            var tasktitle = newReward.getString("name")
                            var level = newReward.optInt("level", 0)
                            var rewardvalue = newReward.getString("payout")
                            RewardDialogUtil.createReward(rewardvalue, tasktitle,level)
                        } // if there is new reward


                        // get firebase token if not available in server
                        val firebaseTokenNeeded=(dataJSON.optInt("fbNeeded", 0))

                        Log.d(TAG, "firebaseTokenNeeded: " + firebaseTokenNeeded)
                        // The stored token is read with the activity's application context when
                        // there is an activity, otherwise with the fragment's context. If neither
                        // yields a non-empty string, no fbt call is sent. Here null is passed
                        // where other calls pass a handler.
                        if (firebaseTokenNeeded==1) {
                            var token: String = AccountUtil.instance.getCachedToken()
                            var firebaseToken=""
                            if (activity!=null) {
                                firebaseToken = AccountUtil.instance.readString(activity!!.applicationContext, "firebaseToken").toString()
                            } else if(fragment!=null) {
                                firebaseToken = AccountUtil.instance.readString(fragment!!.requireContext(), "firebaseToken").toString()
                            }
                            if (firebaseToken!="") {
                                CallApiTask.start(TAG,null, "fbt", token, firebaseToken)}
                        }
                        // done getting firebase token

                        fragment?.updateBalance(balance!!)
                        fragment?.updateInProgressTasks()

                        // The activity is notified last, after all stores and fragment updates,
                        // with an empty status.
                        activity?.handleResponse(action!!,"", 0,"")

                    } catch (e: Exception) {
                        Log.d(TAG, "action " + action + " got exception : " + e.message)
                    }
                }

                "micTget" -> { //  Update completed tasks
                    var data = bundle.getString("data")
                    var dataJSON = JSONTokener(data).nextValue() as JSONObject
                    var tasks = dataJSON.getJSONArray("tasks")
                    // Replaces the completed task list with the data's "tasks" array and redraws
                    // in-progress tasks. The parsing here is outside any try.
                    TaskQueue.instance.setCompletedTasks(tasks)
                    fragment?.updateInProgressTasks()
                }
                "createDummyAccount" -> {
                    var data = bundle.getString("data")
                    Log.d(TAG, "inside ACTION_CREATEDUMMYACCOUNT response received")
                    var dataJSON = JSONTokener(data).nextValue() as JSONObject
                    // Login data is saved from the top-level fields before the user object is
                    // examined, so it is stored for both branches below.
                    var isPappa = dataJSON.optInt("isPappa",0) // store pappa flag
                    var token = dataJSON.getString("token")
                    var accountId = dataJSON.getString("userId")
                    var nick = dataJSON.optString("nick","") // store nick
                    AccountUtil.instance.setUserId(""+accountId)
                    AccountUtil.instance.saveLoginUser(mContext, "", token, accountId, nick,isPappa,9)


                    var user  = dataJSON.getJSONObject("user")
                    // An existing user (newUser 0) of type 1 or 10 needs a login. Type 1 sends
                    // "loginRequired" and type 10 sends "loginRequiredGmail", each with the email.
                    // newUser defaults to 1, so a missing flag counts as a new user.
                    if ((user.optInt("newUser",1)==0)&& ((user.optInt("type",0)==1)||(user.optInt("type",0)==10))) { // existing device user or gmail user

                        // userId is read again as an int, and optInt gives 0 when it is absent or
                        // not numeric. That value overwrites the id set above.
                        var userIdExisting=dataJSON.optInt("userId", 0)
                        AccountUtil.instance.setUserId(""+userIdExisting)
                        var email=user.optString("email","")
                        if (user.optInt("type",0)==1) {
                            activity?.handleResponse(action!!, "loginRequired", userIdExisting, email)
                        } else if (user.optInt("type",0)==10) {
                            activity?.handleResponse(action!!, "loginRequiredGmail", userIdExisting, email) // gmail linking
                        }

                    } else {
                        // Every other case requires a "profile" object. hasReferrer defaults to 1
                        // and is persisted under "user_has_referrer_set".
                        var profile=dataJSON.getJSONObject("profile")
                        AccountUtil.instance.updateProfile(profile)

                        val iRequired = dataJSON.optInt("ir", RewardHelper.maxCount)
                        RewardHelper.setMaxCount(iRequired)

                        val hasReferrer = dataJSON.optInt("hasReferrer", 1)
                        AccountUtil.instance.saveInt(mContext, "user_has_referrer_set", hasReferrer)


                        fragment?.refreshView() // updates screen with new data
                        // newUser 0 here means an existing user of some other type, reported as
                        // "loginPassed"; otherwise the activity gets "newUser".
                        if (user.optInt("newUser",1)==0) {
                            activity?.handleResponse(action!!, "loginPassed", 0, "")
                        } else {
                            activity?.handleResponse(action!!, "newUser", 0, "")
                        }
                    }
                }
                else -> {
                    // Success codes with an unknown action are only logged.
                    Log.d(TAG, "Action Get Balance returned with Code " +code)
                }
            }
        }

        else if ( code?.startsWith("-70") as Boolean) {
            // A "-70" code re-creates the dummy account from the stored device id and
            // RewardHelper.advertisingId. This handler receives the reply, which reaches the
            // createDummyAccount branch when its code starts with "1".
            var deviceId = AccountUtil.instance.readString(mContext, "deviceId")
            CallApiTask.start(TAG,this,"createDummyAccount", deviceId,RewardHelper.advertisingId)
        } else if  ( code?.startsWith("-22") as Boolean) {

            // "-22" has to be tested before "-2", since every code starting with "-22" also starts
            // with "-2". Without an activity, the fragment's manager shows AccountSetupDialog
            // linked back to the fragment; with one, ActivityErrorDialog is shown. Any exception
            // is logged.
            try {
                if (activity==null) {
                    var accountSetupDialog = AccountSetupDialog()
                    accountSetupDialog.setCreatorFragment(fragment)
                    fragment?.requireFragmentManager()?.let { accountSetupDialog.show(it, "") }
                } else {
                    var activityErrorDialog = ActivityErrorDialog()
                    activity?.supportFragmentManager?.let { activityErrorDialog.show(it, "") }

                }

            } catch (e: Exception) {
                Log.d(TAG, "exception caught:" + e.message)

            }
        } else if ( code?.startsWith("-2") as Boolean) {
              // Remaining codes starting with "-2" are only logged.
              Log.d(TAG, "Unexpected error, please try again later, with code " +code)
        } else if (action=="fbt") { // firebase token capture code
            // Reached only by fbt replies whose code matches none of the prefixes above. The raw
            // code is forwarded to the activity.
            activity?.handleResponse(action!!, code.toString(), 0, "")
        }

    }
}
