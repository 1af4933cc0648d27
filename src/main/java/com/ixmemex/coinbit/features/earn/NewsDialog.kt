/*
 * Builds an AlertDialog from news_dialog that promotes the referral feature. Either hide control
 * stores referral_news_hide as true. The act-now panel first fires a CallApiTask. It then sends a
 * logged-in non-VIP user to nickname setup when no nick is stored, or otherwise to
 * ReferralActivity. Anyone else goes to account creation, which is handed creatorFragment and this
 * dialog as its parent. Each control ends by dismissing this dialog.
 */
package com.ixmemex.coinbit.features.earn

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R
import app.account.AccountUtil
import app.account.CallApiTask
import app.nickname.NicknameSetDialog
import app.ui.BaseFragment
import com.ixmemex.coinbit.features.referral.ReferralActivity
import login.AccountCreateDialogFragment

class NewsDialog : DialogFragment() {

    private var TAG = "CM_NewsDialog"

    /**
     * Handed to AccountCreateDialogFragment so that it can return to this fragment; it may stay
     * null.
     */
    var creatorFragment : BaseFragment? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(TAG)

        val activity = activity

        var alertDialog : android.app.Dialog? = null
        if (activity != null) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            // Get the layout inflater.
            val inflater = requireActivity().getLayoutInflater()
            val view =
                inflater.inflate(R.layout.news_dialog, null)

            val tvHideCheckBox = view.findViewById<TextView>(R.id.tvHideCheckbox)
            tvHideCheckBox.setOnClickListener {
                AccountUtil.getInstance().saveBoolean(requireContext(),"referral_news_hide",true)
                dismiss()
            }

            val tvHideText = view.findViewById<TextView>(R.id.tvHideText)
            tvHideText.setOnClickListener {
                AccountUtil.getInstance().saveBoolean(requireContext(),"referral_news_hide",true)
                dismiss()
            }

            val clActNow = view.findViewById<ConstraintLayout>(R.id.clActNow)
            clActNow.setOnClickListener {

                CallApiTask.start(
                    "CM_EarnFragment",
                    null,
                    "lua",
                    AccountUtil.getInstance().cachedToken,
                    "31"
                )

                // A logged-out user, and also a logged-in VIP, falls through to the
                // account-creation branch below.
                if (AccountUtil.getInstance().isLoggedIn(context)&&!AccountUtil.getInstance()
                        .isVipUser(requireContext())) {

                    // An empty stored nick means no nickname is set yet; the return skips the
                    // referral screen so that only the nickname dialog opens.
                    if (AccountUtil.getInstance()
                            .readString(requireContext(), "nick") == ""
                    ) {
                        var dialog = NicknameSetDialog()
                        dialog.show(requireFragmentManager(), "New Dialog");
                        dismiss()
                        return@setOnClickListener
                    }

                    startActivity(ReferralActivity.createIntent(requireActivity()))
                    dismiss()

                } else {
                    val dialog = AccountCreateDialogFragment()
                    dialog.creatorFragment = creatorFragment
                    dialog.returnToCreator = true
                    dialog.setParentDialog(this)
                    dialog.show(requireFragmentManager(), "New Dialog");

                    dismiss()
                }
            }

            val clCancel = view.findViewById<ConstraintLayout>(R.id.clCancel)
            clCancel.setOnClickListener {
                dismiss()
            }

            builder.setView(view)

            alertDialog = builder.create()
        }

        // alertDialog stays null only when no activity is attached, so the dialog cannot be built
        // without a host.
        return alertDialog ?: throw IllegalStateException("Activity cannot be null")
    }
}
