/*
 * Shows a dialog with a user's avatar, nickname and dates, and fills in that user's total reward
 * count and amount once a server reply arrives. onCreateDialog inflates the layout and fills it
 * from the public fields. It then starts a CallApiTask with action "rd" and hands it a
 * RewardHandler bound to the main looper. The handler parses the reply as an array, sums every
 * entry and writes the totals through the two view getters. onDestroyView drops queued replies and
 * clears those views, so a late reply changes nothing.
 */
package app.network

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class RewardDialogFragment : DialogFragment() {

    private var TAG = "CM_UserDialog"

    /**
     * Created anew in each onCreateDialog on the main looper, so its handleMessage writes to views
     * on the UI thread.
     */
    private var handler: RewardHandler? = null
    private var rewardCountView: TextView? = null
    private var rewardAmountView: TextView? = null
    private var pendingCount: Int? = 0
    private var total: Int? = 0

    /**
     * Sent in decimal text as the last argument of the "rd" call, and read only when the dialog is
     * created.
     */
    var mode: Int = 0
    /**
     * Like the three fields below, it is copied into the layout only in onCreateDialog, so set it
     * before the dialog is shown; later changes are not displayed.
     */
    var lastRewardDate: String = ""
    var nickname: String = ""
    var profilePicUrl: String = ""
    var date: String = ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(TAG)
        handler = RewardHandler(requireContext(), Looper.getMainLooper(), this)

        val activity = activity
        var dialog: AlertDialog? = null
        if (activity != null) {
            val builder = AlertDialog.Builder(activity)

            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.user_dialog, null)
            val avatar = view.findViewById(R.id.ivProfilePic) as ImageView
            try {
                Picasso.get()
                    .load(profilePicUrl)
                    .into(avatar)
            } catch (e: Exception) {
                Log.d(TAG, "Picasso error or other errors " + e.message)
            }

            (view.findViewById(R.id.tvNickname) as TextView).text = nickname
            (view.findViewById(R.id.tvDate) as TextView).text = date
            (view.findViewById(R.id.tvLastRewardDate) as TextView).text = lastRewardDate
            rewardCountView = view.findViewById(R.id.tvRewardCount) as TextView
            // Left empty until the "rd" reply fills it; if the reply fails or never comes, it
            // stays empty.
            rewardCountView!!.text = ""
            rewardAmountView = view.findViewById(R.id.tvRewardAmount) as TextView
            rewardAmountView!!.text = ""
            (view.findViewById(R.id.clCancelButton) as ConstraintLayout).setOnClickListener { this.onCancelClicked(it) }
            val token = AccountUtil.getInstance().cachedToken
            // The reply comes back as a Message whose bundle carries "code", "action" and "data".
            // RewardHandler reads those keys.
            CallApiTask.start("CM_TaskFragment", handler,
                "rd", token,
                mode.toString())
            builder.setView(view)
            dialog = builder.create()
        }
        // dialog stays null only when no activity is attached, and that case throws instead of
        // returning.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A reply that comes after the dialog is gone finds no views to write into.
        handler?.removeCallbacksAndMessages(null)
        rewardCountView = null
        rewardAmountView = null
    }

    /**
     * The handler reads views through these getters, so after onDestroyView it gets null and skips
     * the write.
     */
    fun getRewardCountView(): TextView? {
        return rewardCountView
    }

    fun getRewardAmountView(): TextView? {
        return rewardAmountView
    }

    private fun onCancelClicked(view: View) {
        this@RewardDialogFragment.dismiss()
    }

    private class RewardHandler(
        private val context: Context,
        looper: Looper,
        private val dialog: RewardDialogFragment
    ) : Handler(looper) {

        private var TAG = "CM_UserDialogHandler"

        override fun handleMessage(msg: Message) {
            FirebaseCrashlytics.getInstance().log(TAG)
            Log.d(TAG, "handle message is :" + msg.data)
            val bundle = msg.data
            val code = bundle.getString("code")
            val action = bundle.getString("action")
            // Only code "1" is handled; replies with any other code are ignored without a log.
            if (code.equals("1")) {
                when (action) {
                    "rd" -> {
                        var rewards: JSONArray
                        val userAllRewards = bundle.getString("data")
                        try {
                            // The payload must be a JSON array. A JSON object, invalid text or
                            // missing data throws, the exception is only logged, and both views
                            // stay empty.
                            rewards = JSONTokener(userAllRewards).nextValue() as JSONArray
                            val len = rewards.length()
                            var count = 0
                            var amount = 0.0
                            var eachJSONObject: JSONObject
                            for (i in 0 until len) {
                                eachJSONObject = rewards.getJSONObject(i)
                                // Entries missing a key count as zero. For example,
                                // [{"cnt":2,"sm":1.5},{"cnt":3}] gives count 5 and amount 1.5.
                                count += eachJSONObject.optInt("cnt", 0)
                                amount += eachJSONObject.optDouble("sm", 0.0)
                            }
                            var mView = dialog.getRewardCountView()
                            mView?.text = "" + OfferUtil.getInstance().formatInteger(count)
                            mView = dialog.getRewardAmountView()
                            if (mView != null) {
                                // The amount is formatted with arguments 2 and true, and then a
                                // space and the account's pappaLabel are appended.
                                mView.text = "" + OfferUtil.getInstance()
                                    .formatNumber(amount, 2, true) + " " + AccountUtil.getInstance().pappaLabel
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "action " + action + " got exception : " + e.message)
                        }

                    }
                    else -> Log.d(TAG, "Action Get Balance returned with Code " + code)
                }
            }
        }
    }

}
