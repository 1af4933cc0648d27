/*
 * Shows a redemption summary for a coin amount plus bonus, checks the recipient entry, then hands
 * the request to a confirm dialog. onCreateDialog restores the three ints written by
 * onSaveInstanceState and fills the layout from the stored balance, the amounts and the transfer
 * type. It also wires the start button to a RedeemStartClickListener that carries the views and
 * the converted amount it computed. On click, handleStartTransaction rereads the balance and runs
 * the balance and recipient checks in a fixed order, stopping at the first failure with a red
 * message and a shake animation. When every check passes it fills a Bundle for
 * RedeemConfirmDialogFragment, shows that dialog and dismisses this one, reading the fragment's
 * int fields back through the fragment reference.
 */
package login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso

import app.account.CallApiTask
import app.account.OfferUtil
import app.account.RewardDialogUtil
import app.account.AccountUtil

import app.util.EmailValidator

// Dialog for when you redeem for reward
// Transfer types: 7 OKX, 8 PayPal, 9 Binance, 10 Venmo, 11 Cash Pappa

class RedeemDialogFragment : DialogFragment() {
    /**
     * Used both as the Crashlytics breadcrumb text and as the first argument of every
     * CallApiTask.start call in onCreateDialog.
     */
    private var tag = "CM_RedeemDialogNewFragment"
    /**
     * Coin count the user asked for; on click only this value, not the bonus, is compared with the
     * balance.
     */
    private var redeemAmount = 0
    /**
     * Bonus coins added to redeemAmount for the displayed totals and for the converted amount
     * passed on.
     */
    private var bonusAmount = 0
    /**
     * Picks labels, hidden rows and validation rules; stays 7 when setTransferType is never called
     * and no state is restored.
     */
    private var transferType = 7
    /**
     * Kept so the confirm dialog can be given the same host; onCreateDialog replaces a null value
     * with the attached activity.
     */
    private var activity: Activity? = null

    /**
     * Call these setters before show. onCreateDialog reads the fields once; they are saved in
     * instance state, and a recreated dialog takes the host activity, so it shows the same values.
     */
    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setRedeemAmount(amount: Int) {
        redeemAmount = amount
    }

    fun setBonusAmount(amount: Int) {
        bonusAmount = amount
    }

    fun setTransferType(type: Int) {
        transferType = type
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Logged before any view work, so a crash while building the dialog comes after this
        // breadcrumb.
        FirebaseCrashlytics.getInstance().log(tag)

        lateinit var myDialog: Dialog

        // Done before the builder is made so AlertDialog.Builder and the later shake animations
        // get a non-null context when setActivity was never called or the fragment was recreated.
        activity = activity ?: requireActivity()
        // Index order 0 redeem, 1 bonus, 2 transferType must match the array written in
        // onSaveInstanceState; with no saved state the setter values stay.
        savedInstanceState?.getIntArray("redeem")?.let { redeemAmount = it[0]; bonusAmount = it[1]; transferType = it[2] }
        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent because the AlertDialog takes the view later through setView.
        val dialogLayoutView = inflater.inflate(R.layout.fragment_redeem_dialog, null)

        val tvBalanceLabel = dialogLayoutView.findViewById<TextView>(R.id.tvBalanceLabel)
        val balanceText = this.resources.getString(R.string.current_balance_text)
        // The label is the current_balance_text string followed by the coin label in square
        // brackets and a colon.
        tvBalanceLabel.text = balanceText + "[" + AccountUtil.getInstance().getPappaLabel() + "]: "
        val tvBalanceValue = dialogLayoutView.findViewById<TextView>(R.id.tvBalanceValue)
        val balance = AccountUtil.getInstance().readString(requireContext(), "balance")
        val pappaCurrency = AccountUtil.getInstance().getPappaCurrency()
        tvBalanceValue.text = pappaCurrency + "  " + OfferUtil.getInstance().formatAmount(balance!!.toDouble())

        val tvBalanceDollarValue = dialogLayoutView.findViewById<TextView>(R.id.tvBalanceDollarValue)
        val balance2 = AccountUtil.getInstance().readString(requireContext(), "balance")
        // The same raw balance, read again and formatted with formatRewardAmount instead of
        // formatAmount for the dollar row.
        val dollarBalance = OfferUtil.getInstance().formatRewardAmount(balance2!!.toDouble())
        tvBalanceDollarValue.text = "$ " + dollarBalance

        val tvRedeemAmountValue = dialogLayoutView.findViewById<TextView>(R.id.tvRedeemAmountValue)
        tvRedeemAmountValue.text = OfferUtil.getInstance().formatInteger(redeemAmount) + " " + AccountUtil.getInstance().getPappaLabel()

        val tvBonusAmountValue = dialogLayoutView.findViewById<TextView>(R.id.tvBonusAmountValue)
        tvBonusAmountValue.text = OfferUtil.getInstance().formatInteger(bonusAmount) + " " + AccountUtil.getInstance().getPappaLabel()

        val tvRedeemDollarAmountValue = dialogLayoutView.findViewById<TextView>(R.id.tvRedeemDollarAmountValue)

        // The coin sum times getLastCoinValue(): 1,000 + 200 at 0.5 gives 600.0. This value goes
        // into the confirm bundle. The text below formats the unconverted sum with
        // formatRewardAmount.
        var dollarAmount = (redeemAmount + bonusAmount) * AccountUtil.getInstance().getLastCoinValue()
        val dollarAmountF = OfferUtil.getInstance().formatRewardAmount((redeemAmount + bonusAmount).toDouble())
        tvRedeemDollarAmountValue.text = "$ " + dollarAmountF

        val tvTotalAmountToTransferValue = dialogLayoutView.findViewById<TextView>(R.id.tvTotalAmountToTransferValue)
        // Types 8 and 10 show the formatted sum after a dollar sign, types 7, 9 and 11 show the
        // coin sum with the coin label, and any other type keeps the layout's own text.
        if (transferType == 8 || transferType == 10) {
            tvTotalAmountToTransferValue.text = "$ " + dollarAmountF
        } else if (transferType == 7 || transferType == 9 || transferType == 11) {
            tvTotalAmountToTransferValue.text = OfferUtil.getInstance().formatInteger((redeemAmount + bonusAmount)) + " " + AccountUtil.getInstance().getPappaLabel()
        }

        val ivPaymentIcon = dialogLayoutView.findViewById<ImageView>(R.id.ivPaymentIcon)
        var logoRes = RewardDialogUtil.getRewardLogoRes(transferType)
        try {
            // Any exception thrown while starting the load is caught and ignored, so the icon
            // keeps whatever the layout set.
            Picasso.get().load(logoRes).into(ivPaymentIcon)
        } catch (e: Exception) {
        }

        var tvRecipientAddressValue = dialogLayoutView.findViewById<View>(R.id.tvRecipientAddressValue)
        var tvRecipientAddress = dialogLayoutView.findViewById<TextView>(R.id.tvRecipientAddress)
        // Type 8 matches none of these branches and keeps the layout's label; type 11 hides both
        // the label and the input, so nothing can be typed for it.
        if (transferType == 7) {
            tvRecipientAddress.text = "OKX " + this.resources.getString(R.string.email_or_phone) + ":"
        } else if (transferType == 9) {
            tvRecipientAddress.text = "Binance " + this.resources.getString(R.string.wallet_address) + ":"
        } else if (transferType == 10) {
            tvRecipientAddress.text = "Venmo " + this.resources.getString(R.string.email_or_phone) + ":"
        } else if (transferType == 11) {  // Hide payment address for Cash Pappa
            tvRecipientAddress.visibility = View.GONE
            tvRecipientAddressValue.visibility = View.GONE
        }

        val paymentMethodValue = dialogLayoutView.findViewById<TextView>(R.id.tvPaymentMethodValue)
        // A type outside 7 to 11 shows "No selection" here, yet the click path can still continue
        // with it.
        if (transferType == 7) {
            paymentMethodValue.text = "OKX-OKEX"
        } else if (transferType == 8) {
            paymentMethodValue.text = "Paypal"
        } else if (transferType == 9) {
            paymentMethodValue.text = "Binance"
        } else if (transferType == 10) {
            paymentMethodValue.text = "Venmo"
        } else if (transferType == 11) {
            paymentMethodValue.text = "Cash Pappa"
        } else {
            paymentMethodValue.text = "No selection"
        }

        // One of four CallApiTask.start calls made while building the dialog, each with the cached
        // token and a different code string from "121" to "124"; no result from them is used in
        // this file.
        CallApiTask.start(tag, null, "lua", AccountUtil.getInstance().getCachedToken(), "121")

        // The same id looked up in the same hierarchy, so this is the same view as
        // tvRecipientAddressValue; the click path casts this reference to EditText for the checks
        // and reads the other as TextView for the bundle.
        val tvRecipientAddressValue2 = dialogLayoutView.findViewById<View>(R.id.tvRecipientAddressValue)

        val tvRedeemInfoText: View = dialogLayoutView.findViewById(R.id.tvRedeemInfoText)
        var clStartTransactionButton = dialogLayoutView.findViewById<View>(R.id.clStartTransactionButton)

        CallApiTask.start(tag, null, "lua", AccountUtil.getInstance().getCachedToken(), "122")

        // dollarAmount is captured now, so the confirm dialog gets the coin value current when
        // this dialog was built, not at click time.
        clStartTransactionButton.setOnClickListener(
            RedeemStartClickListener(
                this,
                tvRedeemInfoText,
                clStartTransactionButton,
                tvRecipientAddressValue2,
                dollarAmount,
                tvRecipientAddressValue
            )
        )

        CallApiTask.start(tag, null, "lua", AccountUtil.getInstance().getCachedToken(), "123")

        val clCancelButton: View = dialogLayoutView.findViewById(R.id.clCancelButton)
        // Cancel only dismisses; nothing is checked or passed on.
        clCancelButton.setOnClickListener {
            this@RedeemDialogFragment.dismiss()
        }

        builder.setView(dialogLayoutView)

        CallApiTask.start(tag, null, "lua", AccountUtil.getInstance().getCachedToken(), "124")
        // The dialog is built from the view set above and returned for the DialogFragment to show.
        val dialog = builder.create()
        if (dialog != null) {
            myDialog = dialog
        } else {
            throw IllegalStateException("Activity cannot be null")
        }

        return myDialog
    }

    companion object {
        /**
         * Runs on each start click with the views and amount captured by the listener. The checks
         * run in order: balance first, then, for every type but 11, an empty recipient, then the
         * format rule for the type. The first failure turns tvRedeemInfoText red, shakes the views
         * and leaves this dialog open.
         */
        fun handleStartTransaction(
            fragment: RedeemDialogFragment,
            tvRedeemInfoText: View,
            clStartTransactionButton: View,
            tvRecipientAddressValue2: View,
            dollarAmount: Double,
            tvRecipientAddressValue: View,
            it: View
        ) {
            // Read again at click time, so a balance that changed after the dialog opened is the
            // one compared.
            val balance = AccountUtil.getInstance().readString(fragment.requireContext(), "balance")
            // Only redeemAmount is compared: a balance of 900 with a redeem of 1,000 is rejected,
            // while a balance of 1,000 with a redeem of 1,000 and a bonus of 200 passes. A missing
            // or non-numeric balance throws here as in onCreateDialog.
            if (balance!!.toDouble() < fragment.redeemAmount) {
                // Message - You cannot redeem more than your balance.
                (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.redeem_not_more_than_balance)
                tvRedeemInfoText.setTextColor(Color.RED)
                (clStartTransactionButton as ConstraintLayout).startAnimation(
                    AnimationUtils.loadAnimation(fragment.activity, R.anim.buttonshake)
                )
                // Returning here skips all recipient checks, so only the balance message shows.
                return
            }

            // Don't validate recipient for cash pappa
            if (fragment.transferType != 11) {
                // An empty field fails here before any format check, so an empty PayPal entry
                // shows paypal_address_not_null rather than the email message.
                if (tvRecipientAddressValue2 == null ||
                    (tvRecipientAddressValue2 as EditText).text.toString() == "" ||
                    (tvRecipientAddressValue2 as EditText).text.toString().length == 0
                ) {

                    // The message is chosen by type, then the input gets focus and both the input
                    // and the start button shake.
                    if (fragment.transferType == 8) {
                        (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.paypal_address_not_null)
                    } else if (fragment.transferType == 10) {
                        (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.venmo_address_not_null)
                    } else if (fragment.transferType == 7 ||
                        fragment.transferType == 9 ||
                        fragment.transferType == 11
                    ) {
                        (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.recipient_not_null)
                    }

                    (tvRedeemInfoText as TextView).setTextColor(Color.RED)
                    (tvRecipientAddressValue2 as EditText).requestFocus()

                    (tvRecipientAddressValue2 as EditText).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )

                    (clStartTransactionButton as ConstraintLayout).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )

                } else if (fragment.transferType == 8 &&
                    !EmailValidator.isValidEmail((tvRecipientAddressValue2 as EditText).text.toString())) {
                    (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.paypal_recipient_email_address)
                    // PayPal (type 8) needs a valid email; a phone number alone is rejected here.
                    tvRedeemInfoText.setTextColor(Color.RED)
                    (tvRecipientAddressValue2 as EditText).requestFocus()
                    (tvRecipientAddressValue2).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )

                    (clStartTransactionButton as ConstraintLayout).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )
                } else if (
                    (fragment.transferType == 7 || fragment.transferType == 10) &&
                    !EmailValidator.isValidEmail((tvRecipientAddressValue2 as EditText).text.toString()) &&
                    !EmailValidator.isValidPhone((tvRecipientAddressValue2 as EditText).text.toString())
                ) {
                    (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.recipient_email_or_phone)
                    // Types 7 and 10 pass when the text is either a valid email or a valid phone;
                    // this message shows only when both checks fail.
                    tvRedeemInfoText.setTextColor(Color.RED)
                    (tvRecipientAddressValue2 as EditText).requestFocus()
                    (tvRecipientAddressValue2).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )

                    (clStartTransactionButton as ConstraintLayout).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )
                } else if (
                    (fragment.transferType == 9) &&
                    (tvRecipientAddressValue2 as EditText).text.toString().length != 42
                ) {
                    (tvRedeemInfoText as TextView).text = fragment.resources.getString(R.string.coin_transfer_requirement)
                    // Type 9 needs exactly 42 characters, so a 41-character entry is rejected; no
                    // other content check is made.
                    tvRedeemInfoText.setTextColor(Color.RED)
                    (tvRecipientAddressValue2 as EditText).requestFocus()
                    (tvRecipientAddressValue2).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )
                    (clStartTransactionButton as ConstraintLayout).startAnimation(
                        AnimationUtils.loadAnimation(
                            fragment.activity,
                            R.anim.buttonshake
                        )
                    )

                    // Now we're ready to show confirm dialog
                } else {
                    // Reached for a valid entry of types 7 to 10, and also for any other type
                    // except 11 once the text is non-empty, since such types have no format rule.
                    val redeemConfirmDialogFragment = RedeemConfirmDialogFragment()
                    // Passes on the same host activity so the confirm dialog has it before it
                    // builds its own view.
                    redeemConfirmDialogFragment.setActivity(fragment.activity)

                    val bundle = Bundle()
                    // These keys are the names the confirm dialog reads; redeemDollarAmount
                    // carries the captured dollarAmount, not the formatted text shown in this
                    // dialog.
                    bundle.putInt("redeemSHIBAmount", fragment.redeemAmount)
                    bundle.putInt("redeemBonusAmount", fragment.bonusAmount)
                    bundle.putDouble("redeemDollarAmount", dollarAmount)
                    bundle.putInt("transferType", fragment.transferType)
                    // Read through the second reference to the same input, so it is the text the
                    // checks just passed.
                    bundle.putString(
                        "recipientAddress",
                        (tvRecipientAddressValue as TextView).text.toString()
                    )
                    redeemConfirmDialogFragment.setArguments(bundle)

                    // The confirm dialog is added through this fragment's manager under the tag
                    // "New Aid", then this dialog is dismissed so only the confirm dialog stays
                    // open.
                    redeemConfirmDialogFragment.show(
                        fragment.requireFragmentManager(),
                        "New Aid"
                    )
                    fragment.dismiss()

                }
            } else {
                // We know we're dealing with cash pappa
                val redeemConfirmDialogFragment = RedeemConfirmDialogFragment()
                // Type 11 skips every recipient check; the bundle still carries the input's text,
                // and because that input was hidden it holds only what it had when the layout was
                // built.
                redeemConfirmDialogFragment.setActivity(fragment.activity)

                val bundle = Bundle()
                bundle.putInt("redeemSHIBAmount", fragment.redeemAmount)
                bundle.putInt("redeemBonusAmount", fragment.bonusAmount)
                bundle.putDouble("redeemDollarAmount", dollarAmount)
                bundle.putInt("transferType", fragment.transferType)
                bundle.putString(
                    "recipientAddress",
                    (tvRecipientAddressValue as TextView).text.toString()
                )
                redeemConfirmDialogFragment.setArguments(bundle)

                redeemConfirmDialogFragment.show(
                    fragment.requireFragmentManager(),
                    "New Aid"
                )
                fragment.dismiss()
            }
        }
    }

    /**
     * Holds the views and the amount from onCreateDialog, so a click can be handed to
     * handleStartTransaction without any new lookups.
     */
    class RedeemStartClickListener(
        private val fragment: RedeemDialogFragment,
        private val tvRedeemInfoText: View,
        private val clStartTransactionButton: View,
        private val tvRecipientAddressValue2: View,
        private val dollarAmount: Double,
        private val tvRecipientAddressValue: View
    ) : View.OnClickListener {
        override fun onClick(it: View) {
            // The clicked view is forwarded as the it argument along with the captured values.
            handleStartTransaction(
                fragment,
                tvRedeemInfoText,
                clStartTransactionButton,
                tvRecipientAddressValue2,
                dollarAmount,
                tvRecipientAddressValue,
                it
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The order must match the indexes read in onCreateDialog; the activity is not saved, and
        // onCreateDialog falls back to requireActivity after recreation.
        outState.putIntArray("redeem", intArrayOf(redeemAmount, bonusAmount, transferType))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
