package upload

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.RewardHelper
import app.report.dialogs.NewReportDialog
import com.ixmemex.coinbit.R
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Handles the server's replies to report submissions.
 */
class ServerUploadHandler (private val mContext: Context,
                           looper: Looper,
                           private val uiCallback: NewReportDialog?,
                           private val activity: Activity?) : Handler(looper) {
    private var logTag = "CM_ServerUploadHandler"
    override fun handleMessage(message: Message) {
        val b: Bundle = message.data
        val replyCode = b.getString("code")
        val action = b.getString("action")
        // Any code beginning with "1" counts as success. Only the actions "trep", "rrep" and
        // "createDummyAccount" act on it, and other actions are ignored.
        if (replyCode.startsWith("1")) {
            if(action == "trep"){
                Toast.makeText(mContext, mContext.resources?.getString(R.string.report_submission_successful),
                    Toast.LENGTH_SHORT).show()
                uiCallback?.dismiss()
            }

            if(action == "rrep"){
                Toast.makeText(mContext, mContext.resources?.getString(R.string.report_submission_successful), Toast.LENGTH_SHORT).show()
    
                val account = AccountUtil.getInstance()
                // A "rrep" success adds one to extraReward1 before the activity is finished.
                account.extraReward1 = account.extraReward1+1
                
                activity?.finish()
            }

            if (action == "createDummyAccount") {
                // Reply to the account re-creation sent on "-70": the new token is kept.
                saveNewAccount(mContext, b)
                showReportButton()
            }
        } else if (replyCode.startsWith("-3")) {
            showReportButton()
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        } else if (replyCode.startsWith("-2")) {
            showReportButton()
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        } else if (replyCode.startsWith("-70")) {
            val deviceId: String? = AccountUtil.getInstance().readString(mContext, "deviceId")
            // On "-70" the account-creation call is started with this handler, so its reply comes
            // back into handleMessage.
            CallApiTask.start(logTag, this, "createDummyAccount", deviceId, RewardHelper.advertisingId)
        }
        else{
            showReportButton()
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        }
    }

    // Failure branches show the report button again (the dialog's or the activity's) so the
    // report can be resubmitted.
    private fun showReportButton() {
        uiCallback?.getReportButtonLayout()?.visibility = View.VISIBLE
        activity?.findViewById<View>(R.id.clSendReportButton)?.visibility = View.VISIBLE
    }
}

/** Saves the login of a "createDummyAccount" reply; a malformed reply is ignored. */
internal fun saveNewAccount(context: Context, b: Bundle) {
    try {
        val json = JSONTokener(b.getString("data")).nextValue() as JSONObject
        AccountUtil.getInstance().saveLoginUser(context, "", json.getString("token"), json.getString("userId"), json.optString("nick", ""), json.optInt("isPappa", 0), 9)
    } catch (e: Exception) {
    }
}
