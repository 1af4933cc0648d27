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

/**
 * Handles the server's replies to report submissions.
 */
class ServerUploadHandler (private val mContext: Context,
                           private val looper2: Looper,
                           private val uiCallback: NewReportDialog?,
                           private val activity: Activity?) : Handler(looper2) {
    private var logTag = "CM_ServerUploadHandler"
    override fun handleMessage(message: Message) {
        val b: Bundle = message.data
        "handle message is :${message.data}"
        val replyCode = b.getString("code")
        val action = b.getString("action")
        // Any code beginning with "1" counts as success. Only the actions "trep" and "rrep" act on
        // it, and other actions are ignored.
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
        } else if (replyCode.startsWith("-3")) {
            "probably expected error, please try again later, with code $replyCode"
            // Failure branches show the report button again so the report can be resubmitted.
            uiCallback?.reportButtonLayout?.visibility = View.VISIBLE
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        } else if (replyCode.startsWith("-2")) {
            "Unexpected error, please try again later, with code $replyCode"
            uiCallback?.reportButtonLayout?.visibility = View.VISIBLE
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        } else if (replyCode.startsWith("-70")) {
            val deviceId: String? = AccountUtil.getInstance().readString(mContext, "deviceId")
            // On "-70" the account-creation call is started with this handler, so its reply comes
            // back into handleMessage.
            CallApiTask.start(logTag, this, "createDummyAccount", deviceId, RewardHelper.advertisingId)
        }
        else{
            uiCallback?.reportButtonLayout?.visibility = View.VISIBLE
            Toast.makeText(mContext, mContext.resources?.getString(R.string.problem_try_again_later), Toast.LENGTH_SHORT).show()
        }
    }
}
