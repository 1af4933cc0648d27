package app.redeem

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import app.account.RewardDialogUtil

class RedeemHowToDialog : DialogFragment() {
    /**
     * Inside this class, `activity` refers to this field, set through setActivity (or to the host
     * activity when the framework recreates the dialog). It is the value handed on as hostActivity
     * and used for the dialog builder.
     */
    private var activity: Activity? = null
    private val TAG = "CM_RedeemDialogHow"
    /**
     * This value is read once in onCreateDialog, so setTransferType must be called before the
     * dialog is shown. It is kept in the instance state for a recreated dialog.
     */
    private var transferType = 7 // default
    private var optionAmount = 0
    private var optionBonus = 0
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Log this dialog to Firebase
        FirebaseCrashlytics.getInstance().log(TAG)
        activity = activity ?: requireActivity()
        savedInstanceState?.let { transferType = it.getInt("transferType", transferType) }
        val dialogBuilder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val root = inflater.inflate(R.layout.fragment_redeem_dialog_howto, null)

        val htmlText7 = root.findViewById<View>(R.id.tvHowSteps_7) as TextView
        val htmlText8 = root.findViewById<View>(R.id.tvHowSteps_8) as TextView
        val htmlText9 = root.findViewById<View>(R.id.tvHowSteps_9) as TextView
        val htmlText10 = root.findViewById<View>(R.id.tvHowSteps_10) as TextView
        val htmlText11 = root.findViewById<View>(R.id.tvHowSteps_11) as TextView

        htmlText7.setMovementMethod(LinkMovementMethod.getInstance())
        htmlText8.setMovementMethod(LinkMovementMethod.getInstance())
        htmlText9.setMovementMethod(LinkMovementMethod.getInstance())
        htmlText10.setMovementMethod(LinkMovementMethod.getInstance())
        htmlText11.setMovementMethod(LinkMovementMethod.getInstance())
        // At most one step text stays visible: the one matching transferType. A type outside 7–11
        // hides all five.
        if (transferType != 7) htmlText7.setVisibility(View.GONE)
        if (transferType != 8) htmlText8.setVisibility(View.GONE)
        if (transferType != 9) htmlText9.setVisibility(View.GONE)
        if (transferType != 10) htmlText10.setVisibility(View.GONE)
        if (transferType != 11) htmlText11.setVisibility(View.GONE)

        // set the images
        try {
            val ivHowTo = root.findViewById<View>(R.id.ivHowTo) as ImageView
            val iconResource = RewardDialogUtil.getRewardLogoRes(transferType)
            Picasso.get().load(iconResource).into(ivHowTo)
        } catch (e: Exception) {
        }
        val cbAgreeWithTerms = root.findViewById<View>(R.id.cbAgreeWithTerms) as CheckBox
        // White marks agreement and red marks the unchecked state, matching the red used when the
        // start button is pressed unchecked.
        cbAgreeWithTerms.setOnClickListener { v: View ->
            if (cbAgreeWithTerms.isChecked()) {
                cbAgreeWithTerms.setTextColor(Color.WHITE)
            } else {
                cbAgreeWithTerms.setTextColor(Color.RED)
            }
        }
        val clStartTransactionButton = root.findViewById<View>(R.id.clStartTransactionButton) as ConstraintLayout
        // The next dialog opens only with the terms box checked. Otherwise the user gets a toast
        // and the checkbox shakes.
        clStartTransactionButton.setOnClickListener { v2: View ->
            if (cbAgreeWithTerms.isChecked()) {
                val amountDialog = RedeemAmountDialog()
                amountDialog.hostActivity = this@RedeemHowToDialog.activity
                val args = Bundle()
                // RedeemAmountDialog reads this key back as a string and sends it with its "rop"
                // request.
                args.putInt("transferType", transferType)
                amountDialog.setArguments(args)
                amountDialog.show(requireFragmentManager(), "New Aid")
                this@RedeemHowToDialog.dismiss()
            } else {
                val youNeedToAgreeWithTerms = resources.getString(R.string.you_need_to_agree_with_terms)
                Toast.makeText(context, youNeedToAgreeWithTerms, Toast.LENGTH_LONG).show()
                val aniShake = AnimationUtils.loadAnimation(context, R.anim.buttonshake)
                cbAgreeWithTerms.setTextColor(Color.RED)
                cbAgreeWithTerms.startAnimation(aniShake)
            }
        }

        dialogBuilder.setView(root)
        // Create the AlertDialog object and return it
        return dialogBuilder.create() ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("transferType", transferType)
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun setOptionAmount(optionAmount: Int) {
        this.optionAmount = optionAmount
    }

    fun setOptionBonus(optionBonus: Int) {
        this.optionBonus = optionBonus
    }

    fun setTransferType(transferType: Int) {
        this.transferType = transferType
    }

}
