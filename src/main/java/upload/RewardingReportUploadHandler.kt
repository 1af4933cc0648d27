/*
 * Handles upload replies on the given looper by reading "code" and "action" from each message's
 * bundle and acting on the first branch whose prefix the code matches. A success reply to
 * "uploadFile" hands the file path to the dialog and to the activity, whichever is non-null. A
 * "-70" reply requests a new account, and that reply returns here.
 */
package upload

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.RewardHelper
import app.report.dialogs.NewReportDialog
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.rewardingreport.RewardingReportActivity

/**
 * handle upload report's response
 */
class RewardingReportUploadHandler(
    private val mContext: Context,
    looper: Looper,
    private val uiCallback: NewReportDialog?,
    private val reportActivity: RewardingReportActivity?
) : Handler(looper) {
    private var logTag = "CM_ServerUploadHandler"

    override fun handleMessage(message: Message) {
        val b: Bundle = message.data

        val replyCode = b.getString("code")
        val action = b.getString("action")
        when {
            replyCode.startsWith("1") -> {
                // Handle file upload response
                if (action == "uploadFile") {
                    val filepath = b.getString("filepath")
                    if (filepath != null) {
                        uiCallback?.addFile(filepath)
                        reportActivity?.addFile(filepath)
                    }
                }
                // Reply to the account re-creation sent on "-70": the new token is kept.
                if (action == "createDummyAccount") saveNewAccount(mContext, b)
            }
            // A size rejection shows the localized message followed by the upload limit read from
            // AccountUtil.
            replyCode.startsWith("-3") -> {
                Toast.makeText(
                    mContext,
                    mContext.resources?.getString(R.string.max_allowed_file_size) + " " + AccountUtil.getInstance().maxUploadSize,
                    Toast.LENGTH_SHORT
                ).show()
            }
            // A "-2" reply is consumed silently, and a code that matches no branch is ignored as
            // well.
            replyCode.startsWith("-2") -> {
            }
            replyCode.startsWith("-70") -> {
                val deviceId: String? = AccountUtil.getInstance().readString(mContext, "deviceId")
                // Passing this handler routes the new account's reply back into handleMessage.
                CallApiTask.start(logTag, this, "createDummyAccount", deviceId, RewardHelper.advertisingId)
            }
        }
    }

}
