/*
 * Shows a confirmation dialog for a redeem request and, once the user has ticked the terms
 * checkbox, sends that request to the server. onCreateDialog reads the transfer type, recipient
 * and amounts from the fragment arguments, fills the inflated layout, builds the terms text and
 * wires the checkbox, start and cancel buttons to private handlers. The start handler passes the
 * values and dialogHandler, which onCreateDialog creates, to CallApiTask, then shows a
 * non-cancellable alert whose OK dismisses this dialog and finishes an activity. setActivity can
 * name that activity; otherwise the attached one is finished.
 */
package login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.ServerAPIDialogHandler

import com.google.firebase.crashlytics.FirebaseCrashlytics

import base.BaseDialogFragment

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil

class RedeemConfirmDialogFragment : BaseDialogFragment() {

    /**
     * Set in onCreateDialog, so the start button can only use it after the dialog has been built;
     * it is handed to CallApiTask with each request.
     */
    private var dialogHandler: Handler? = null

    /**
     * Only setActivity assigns this; onConfirmOk prefers it over the attached activity when
     * choosing what to finish.
     */
    private var hostActivity: Activity? = null

    private val logTag = "CM_RedeemDialogFragment"

    /**
     * Keeps the agreement hint in step with the checkbox: hidden while ticked, shown while
     * unticked. The clicked view is not used.
     */
    private fun updateAgreementInfo(
        checkBoxAgreeWithTerms: CheckBox,
        dialogView: View,
        view: View,
    ) {
        if (checkBoxAgreeWithTerms.isChecked) {
            dialogView.findViewById<TextView>(R.id.tvAgreementInfo).visibility = View.GONE
        } else {
            dialogView.findViewById<TextView>(R.id.tvAgreementInfo).visibility = View.VISIBLE

        }
    }

    /**
     * Receives every value it sends or shows as a parameter, so it reads no arguments or resources
     * itself; the three strings are resolved once in onCreateDialog.
     */
    private fun onStartTransactionClick(
        checkBoxAgreeWithTerms: CheckBox,
        dialogView: View,
        startButton: ConstraintLayout,
        fragment: RedeemConfirmDialogFragment,
        shibAmount: Int?,
        bonusAmount: Int?,
        dollarAmount: Double?,
        transferType: String,
        recipientAddress: String,
        requestReceived: String,
        requestUnderInvestigation: String,
        considerReviewingOurApp: String,
        view: View
    ) {
        // With the box unticked, no request is sent: the hint is shown and the start button plays
        // the shake animation instead.
        if (!checkBoxAgreeWithTerms.isChecked) {
            dialogView.findViewById<TextView>(R.id.tvAgreementInfo).visibility = View.VISIBLE
            startButton.startAnimation(
                AnimationUtils.loadAnimation(
                    fragment.activity,
                    R.anim.buttonshake
                )
            )
        } else {
            dialogView.findViewById<TextView>(R.id.tvAgreementInfo).visibility = View.GONE
            // The amounts go out as text via toString, so a null amount becomes the text "null"
            // rather than failing here.
            val cachedToken = AccountUtil.getInstance().cachedToken
            // Send the redeem request to the server
            CallApiTask.start(
                "CM_EarnFragment",
                fragment.dialogHandler,
                "arr",
                cachedToken,
                shibAmount.toString(),
                bonusAmount.toString(),
                dollarAmount.toString(),
                transferType,
                recipientAddress
            )
            // This confirmation appears as soon as the call is started and does not wait for the
            // server's reply. Back and outside taps don't close it, so start can't be tapped again;
            // OK closes this dialog.
            AlertDialog.Builder(fragment.context).setTitle(requestReceived).setCancelable(false)
                .setMessage("$requestUnderInvestigation. $considerReviewingOurApp")
                .setPositiveButton(
                    android.R.string.ok
                ) { dialog, which -> onConfirmOk(fragment, dialog, which) }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
        }
    }

    /**
     * The dialog and button index are not used; OK behaves the same however the alert was closed.
     */
    private fun onConfirmOk(
        fragment: RedeemConfirmDialogFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        fragment.dismiss()
        // The host activity is finished only while this fragment is still attached. hostActivity is
        // a plain field and is not restored if the dialog is recreated; the attached activity
        // stands in for it then.
        if (fragment.activity != null) (fragment.hostActivity ?: fragment.activity)?.finish()
    }

    /**
     * Only dismisses; unlike OK, it sends nothing and leaves the host activity running.
     */
    private fun onCancelClick(fragment: RedeemConfirmDialogFragment, view: View) {
        fragment.dismiss()
    }

    /**
     * Call before the dialog is shown if an activity other than the attached one should be
     * finished after OK.
     */
    public fun setActivity(activity: Activity?) {
        this.hostActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        FirebaseCrashlytics.getInstance().log(logTag)

        // Bound to the main looper, so replies from CallApiTask are handled on the UI thread with
        // this fragment passed in.
        dialogHandler = ServerAPIDialogHandler(requireContext(), Looper.getMainLooper(), this)

        val requestReceived = resources.getString(R.string.redeem_request_received)
        val requestUnderInvestigation =
            resources.getString(R.string.redeem_request_under_investigation)
        val considerReviewingOurApp = resources.getString(R.string.consider_reviewing_our_app)
        val transferPappaInstructions =
            resources.getString(R.string.instructions_to_transfer_pappa)


        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val view: View = inflater.inflate(R.layout.fragment_redeem_confirm, null)
        val transferTypeText = view.findViewById<TextView>(R.id.tvTransferTypeValue)

        // A missing key, or no arguments at all, gives the text "null", which matches no branch
        // below and falls to the else case.
        val transferType = arguments?.get("transferType").toString()
        val recipientAddress = arguments?.get("recipientAddress").toString()
        // Bundle.getInt and getDouble return 0 for a missing key; these are null only when the
        // whole arguments bundle is absent, and the !! uses below would then throw.
        val redeemSHIBAmount = arguments?.getInt("redeemSHIBAmount")
        val redeemBonusAmount = arguments?.getInt("redeemBonusAmount")
        val redeemDollarAmount = arguments?.getDouble("redeemDollarAmount")

        val recipientAddressLabel = view.findViewById<TextView>(R.id.tvRedeemRecipientAddress)
        val recipientAddressValue = view.findViewById<TextView>(R.id.tvRedeemRecipientAddressValue)
        recipientAddressValue.text = recipientAddress

        val amountValue = view.findViewById<TextView>(R.id.tvRedeemAmountValue)

        // Types 8 and 10 show a two-decimal dollar amount; every other type shows the summed SHIB
        // and bonus amounts followed by AccountUtil's clientId. For example, 500 and 50 give
        // formatInteger(550) plus clientId.
        when {
            transferType == "8" -> {
                transferTypeText.text = "Paypal"
                amountValue.text =
                    "$ ${OfferUtil.getInstance().formatNumber(redeemDollarAmount!!, 2, true)}"
            }
            transferType == "10" -> {
                transferTypeText.text = "Venmo"
                amountValue.text =
                    "$ ${OfferUtil.getInstance().formatNumber(redeemDollarAmount!!, 2, true)}"
            }
            transferType == "11" -> {
                transferTypeText.text = "Cash Pappa - MoneyGram"
                amountValue.text = (OfferUtil.getInstance()
                    .formatInteger(redeemSHIBAmount!! + redeemBonusAmount!!) + " " + AccountUtil.getInstance().clientId)
                // For type 11 the recipient label is replaced by transfer instructions and the
                // address value is hidden, so no address is displayed.
                recipientAddressLabel.text = transferPappaInstructions
                recipientAddressValue.visibility = View.GONE
            }
            else -> {
                // Only types 7 and 9 set a label here; any other type keeps whatever text the
                // layout gives tvTransferTypeValue.
                if (transferType == "7") transferTypeText.text =
                    AccountUtil.getInstance().clientId + " Coin on OKX Network"
                else  if (transferType == "9") transferTypeText.text =
                    AccountUtil.getInstance().clientId + " Coin on BNB Smart Chain Network"

                amountValue.text = (
                        OfferUtil.getInstance()
                            .formatInteger(redeemSHIBAmount!! + redeemBonusAmount!!) + " " + AccountUtil.getInstance().clientId

                        )
            }
        }

        // Both note views are hidden whatever the transfer type.
        view.findViewById<TextView>(R.id.tvRedeemRecipientNote).visibility = View.GONE
        view.findViewById<TextView>(R.id.tvRedeemRecipientNoteValue).visibility = View.GONE

        val terms = view.findViewById<TextView>(R.id.tvTerms)
        // Each term is joined with a trailing space and a newline, then the next begins with a
        // dash; the first dash alone has a leading space.
        var termsText = resources.getString(R.string.terms_transfer_1) + " " +
                "\n" + " -" +
                resources.getString(R.string.terms_transfer_2) + " " +
                "\n" + "-" +
                resources.getString(R.string.terms_transfer_3) + " " +
                "\n" + "-" +
                resources.getString(R.string.terms_transfer_4) + " " +
                "\n"

        // Term 5 is the only one that changes, using the isPappa variant when AccountUtil reports
        // it; the other terms stay fixed.
        if (AccountUtil.getInstance().isPappa) {
            termsText =
                termsText + "-" + resources.getString(R.string.terms_transfer_5_P) + " " + "\n"
        } else {
            termsText =
                termsText + "-" + resources.getString(R.string.terms_transfer_5) + " " + "\n"
        }
        // The last term ends with a space but no newline, so the text has no trailing blank line.
        termsText =
            termsText +
                    "-" + resources.getString(R.string.terms_transfer_6) + " " +
                    "\n" + "-" + resources.getString(R.string.terms_transfer_7) + " " +
                    "\n" + "-" + resources.getString(R.string.terms_transfer_8) + " " +
                    "\n" + "-" + resources.getString(R.string.terms_transfer_9) + " " +
                    "\n" + "-" + resources.getString(R.string.terms_transfer_10) + " "

        terms.text = termsText

        // The checkbox only toggles the hint; its state is read again when start is tapped, so
        // ticking it sends nothing.
        val checkBoxAgreeWithTerms = view.findViewById<CheckBox>(R.id.cbAgreeWithTerms)
        checkBoxAgreeWithTerms.setOnClickListener {
            updateAgreementInfo(checkBoxAgreeWithTerms, view, it)
        }


        // The lambda captures the values read above, so a tap sends them as they were when the
        // dialog was built.
        val startButton = view.findViewById<ConstraintLayout>(R.id.clStartTransactionButton)
        startButton.setOnClickListener {
            onStartTransactionClick(
                checkBoxAgreeWithTerms,
                view,
                startButton,
                this,
                redeemSHIBAmount,
                redeemBonusAmount,
                redeemDollarAmount,
                transferType,
                recipientAddress,
                requestReceived,
                requestUnderInvestigation,
                considerReviewingOurApp,
                it
            )
        }

        val cancelButton = view.findViewById<ConstraintLayout>(R.id.clCancelButton)
        cancelButton.setOnClickListener { onCancelClick(this, it) }

        builder.setView(view)


        // The custom view replaces any standard title or buttons; start and cancel are the only
        // controls.
        return builder.create() ?: throw IllegalStateException("Activity cannot be null")

    }

    /**
     * Adds nothing to BaseDialogFragment; dialogHandler and hostActivity are left as they are.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
