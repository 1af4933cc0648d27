/*
 * The layout is an email field, prefilled from setEmail when the dialog is built, and a label for
 * the answer. setResetFromLogin is read at each tap, and each tap starts a new CallApiTask with a
 * fresh main-looper handler tied to this fragment, so several taps send several requests.
 */
package passwordreset

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.account.CallApiTask
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.ServerAPIDialogHandler

/**
 * Asks the backend to reset the password: "pre" (user id and email) when opened from login,
 * otherwise "pr" for the logged-in token. ServerAPIDialogHandler reports back through
 * showPasswordResetResult.
 */
class PasswordResetDialog : DialogFragment() {
    private var email = ""
    private var resetFromLogin = false
    private var infoLabel: TextView? = null

    fun setEmail(email: String) { this.email = email }
    fun setResetFromLogin(fromLogin: Boolean) { resetFromLogin = fromLogin }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val emailField = EditText(requireContext()).apply { setText(email) }
        infoLabel = TextView(requireContext())
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField)
            addView(infoLabel)
        }
        val dialog = AlertDialog.Builder(requireActivity()).setTitle(R.string.password_reset)
            .setView(layout).setPositiveButton(R.string.password_reset_send, null).create()
        // The button's listener is replaced after show because the builder's own handler dismisses
        // the dialog; this keeps it open so the answer can appear in infoLabel.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val handler = ServerAPIDialogHandler(requireContext(), Looper.getMainLooper(), this)
                // The typed address replaces email, but only pre sends it; pr goes with the cached
                // token alone.
                email = emailField.text.toString()
                if (resetFromLogin)
                    CallApiTask.start("CM_PasswordResetDialog", handler, "pre", AccountUtil.getInstance().readString(requireContext(), "userId"), email)
                else
                    CallApiTask.start("CM_PasswordResetDialog", handler, "pr", AccountUtil.getInstance().cachedToken)
            }
        }
        return dialog
    }

    /** found 1: the reset mail went to emailAddress; otherwise the account was not found or the call failed. */
    fun showPasswordResetResult(found: Int, emailAddress: String) {
        // Before onCreateDialog has run infoLabel is null and the answer is dropped; any found
        // value other than 1 shows the generic message.
        infoLabel?.text = if (found == 1) getString(R.string.password_reset_sent, emailAddress)
            else getString(R.string.problem_try_again_later)
    }
}
