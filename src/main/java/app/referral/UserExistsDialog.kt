/*
 * Shows a warning dialog that asks the user to confirm signing in as an existing account;
 * accepting reads account fields from a JSON string, saves them through AccountUtil, refreshes the
 * listener and closes both this dialog and its parent. Callers pass the JSON, parent dialog,
 * listener and amount through the setters before the dialog is shown. onCreateDialog inflates the
 * layout, fills in the texts and wires the two button containers to the accept and cancel
 * handlers.
 */
package app.referral

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.ui.BaseFragment
import app.ui.DashboardView
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.json.JSONTokener

class UserExistsDialog : DialogFragment() {

    private val tag = "CM_UserExistsDialog"
    private var userJson: String? = null
    private var parentDialog: DialogFragment? = null
    private var listener: BaseFragment? = null
    private var amount: String? = null

    private fun onAcceptClicked(view: View) {
        // The string must parse to a JSON object at the top level; an array or other value makes
        // the cast throw, and then nothing is saved.
        val resultJsonObj = JSONTokener(userJson).nextValue() as JSONObject
        val token = resultJsonObj.optString("token", "")
        val email = resultJsonObj.optString("e", "")
        val nick = resultJsonObj.optString("d", "")
        val isPappa = resultJsonObj.optInt("isPappa", 0)
        val balance = resultJsonObj.optDouble("b", 0.0)
        // Missing keys fall back to defaults: an empty string for token, email and nick, 0
        // for isPappa and balance, "0" for userId and "-" for the referral code.
        val userId = resultJsonObj.optString("userId", "0")
        val referralCode = resultJsonObj.optString("ref", "-")

        AccountUtil.getInstance()
            .saveLoginUser(this.requireContext(), email, token, userId, nick, isPappa, 10)
        // The balance is stored as the Double's string form, so 12.5 becomes "12.5" and a missing
        // or whole value such as 3 becomes "3.0".
        AccountUtil.getInstance().saveBalance(this.requireContext(), balance.toString())
        AccountUtil.getInstance().saveString(this.requireContext(), "referral_code", referralCode)

        // A null listener only skips the refresh; the saved values and the dismissals are not
        // affected.
        val dashboardView: DashboardView? = listener
        dashboardView?.refreshView()

        // The parent dialog is closed before this one, and only this dialog's dismissal is guarded
        // against an exception.
        parentDialog?.dismiss()
        try {
            this.dismiss()
        } catch (e: Exception) {
            // dismissing may fail if the state was already saved; ignore
        }
    }

    private fun onCancelClicked(view: View) {

        this.dismiss()

    }

    fun setUserJson(userJson:  String?){
        this.userJson = userJson
    }

    fun setParentDialog(parentDialog: DialogFragment?){
        this.parentDialog = parentDialog
    }

    fun setListener(listener: BaseFragment?){
        this.listener = listener
    }

    /**
     * The amount is used only in the info text.
     */
    fun setAmount(amount: String?){
        this.amount = amount
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(tag)

        val builder: AlertDialog.Builder?
        var dialog: AlertDialog? = null
        // With no attached activity, nothing is built and the method throws at the end.
        if (activity!=null){
            builder = AlertDialog.Builder(activity)
            val inflater = requireActivity().layoutInflater

            val view =  inflater.inflate(R.layout.user_exists, null)
            val clAcceptButton = view.findViewById<View>(R.id.clAcceptButton) as ConstraintLayout
            val clCancelButton = view.findViewById<View>(R.id.clCancelButton) as ConstraintLayout
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            val tvInfo = view.findViewById<TextView>(R.id.tvInfo)
            val tvLoginValue = view.findViewById<TextView>(R.id.tvLoginValue)
            val tvCreateAccountValue = view.findViewById<TextView>(R.id.tvCreateAccountValue)

            tvTitle.text = resources.getString(R.string.warning)

            // With amount "5", the message argument is "5 " followed by the label; an amount that
            // was never set appears as "null ".
            tvInfo.text = resources.getString(R.string.user_exist_delete_balance, "$amount "+AccountUtil.getInstance().getPappaLabel())
            tvLoginValue.text = resources.getString(R.string.yes)
            tvCreateAccountValue.text = resources.getString(R.string.cancel)

            try {

                clAcceptButton.setOnClickListener {
                    onAcceptClicked(it)
                }
                clCancelButton.setOnClickListener {
                    onCancelClicked(it)
                }

            } catch (e: Exception){
                //picasso exception or other
            }

            builder.setView(view)
            dialog = builder.create()
        }

        // The exception is thrown only when the activity check above fails.
        return dialog ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
