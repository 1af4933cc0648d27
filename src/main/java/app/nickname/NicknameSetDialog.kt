/*
 * Shows a dialog that asks for a nickname, submits it through CallApiTask and displays the
 * outcome. onCreateDialog inflates the layout, keeps the views in nullable fields and creates the
 * handler, so the other methods rely on it having run first. onSaveClick rejects empty input,
 * starts the loading animation, hides the save button and starts the call. showNicknameResult then
 * maps a result code to one of three outcomes: save the nickname and open ReferralActivity, show a
 * bad-word message, or show a retry message.
 */
package app.nickname

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.ServerAPIDialogHandler
import com.ixmemex.coinbit.features.referral.ReferralActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.account.AccountUtil
import app.account.CallApiTask

class NicknameSetDialog : DialogFragment() {

    private val logTag = "CM_NicknameSetDialog"

    /**
     * Null until onCreateDialog runs; it is the handler passed to CallApiTask.
     */
    private var handler: Handler? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var nicknameInput: EditText? = null
    private var saveButton: ConstraintLayout? = null
    private var infoLabel: TextView? = null
    private var needNicknameLabel: TextView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(logTag)
        // Built on the main looper, so messages it handles run on the UI thread.
        handler = ServerAPIDialogHandler(requireContext(), Looper.getMainLooper(), this)
        // With no attached activity the dialog cannot be built, so an IllegalStateException is
        // thrown.
        return activity?.let {
            val builder = AlertDialog.Builder(it)

            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_nicknameset, null)
            saveButton = dialogView.findViewById<ConstraintLayout>(R.id.clSaveNicknameButton)
            loadingAnimation = dialogView.findViewById<LottieAnimationView>(R.id.loadingAnimationView)
            loadingAnimation?.setAnimation(R.raw.loading)
            nicknameInput = dialogView.findViewById<EditText>(R.id.tvNickValue)
            infoLabel = dialogView.findViewById<TextView>(R.id.tvInfoLabel)
            infoLabel?.visibility = View.GONE
            needNicknameLabel = dialogView.findViewById<TextView>(R.id.tvNicknameNeeded)
            needNicknameLabel?.visibility = View.GONE

            // The icon toggles the explanation label and also hides any error text.
            dialogView.findViewById<ImageView>(R.id.tvNicknameWhy).setOnClickListener(this::onNicknameWhyClick)

            saveButton?.setOnClickListener(this::onSaveClick)
            // Inflate and set the layout for the dialog
            builder.setView(dialogView)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onNicknameWhyClick(v: View?) {
        infoLabel?.visibility = View.GONE
        if (needNicknameLabel?.visibility == View.VISIBLE)
            needNicknameLabel?.visibility = View.GONE
        else
            needNicknameLabel?.visibility = View.VISIBLE
    }

    private fun onSaveClick(v: View?) {
        infoLabel?.visibility = View.GONE
        needNicknameLabel?.visibility = View.GONE
        // Only exactly empty text is rejected; whitespace-only input is submitted.
        if (nicknameInput?.text.toString() == "") {
            needNicknameLabel?.visibility = View.GONE
            infoLabel?.text = resources.getString(R.string.nickname_cannot_be_empty)
            infoLabel?.visibility = View.VISIBLE
        } else {
            loadingAnimation?.visibility = View.VISIBLE
            loadingAnimation!!.playAnimation()
            val cachedToken = AccountUtil.getInstance().cachedToken
            // Passes the handler together with the cached token and the typed nickname.
            CallApiTask.start(
                "CM_LaunchActivity",
                handler,
                "sni",
                cachedToken,
                nicknameInput?.text.toString()
            )
            // INVISIBLE keeps the button's layout space while blocking repeat taps; it is shown
            // again in the rejection and error branches of showNicknameResult.
            saveButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Each call first hides both labels and the loading animation, so only the chosen outcome
     * stays visible; the animation is hidden, not stopped.
     */
    fun showNicknameResult(resultCode: Int, nick: String) {
        infoLabel?.visibility = View.GONE
        needNicknameLabel?.visibility = View.GONE
        loadingAnimation?.visibility = View.GONE
        when (resultCode) {
            // nickname accepted
            0 -> {
                // Stores the nickname under the key "nick" before the dialog dismisses itself.
                AccountUtil.getInstance().saveString(requireContext(), "nick", nick)
                infoLabel?.visibility = View.VISIBLE
                infoLabel?.text = requireContext().resources.getString(R.string.save)
                startActivity(ReferralActivity.createIntent(requireActivity()))
                dismiss()
            }
            // nickname rejected for containing a bad word
            -85 -> {
                infoLabel?.visibility = View.VISIBLE
                // For the nickname bob the text ends with ": \"bob\"" after the two joined
                // strings.
                infoLabel?.text =
                    resources.getString(R.string.change_nickname) + " " + resources.getString(
                        R.string.nickname_contains_badword
                    ) + ": \"" + nick + "\""
                saveButton?.visibility = View.VISIBLE
            }
            else -> {
                // Any other code, such as -1, reuses the explanation label to show the retry
                // message.
                needNicknameLabel?.text =
                    requireContext().resources.getString(R.string.problem_try_again_later)
                needNicknameLabel?.visibility = View.VISIBLE
                saveButton?.visibility = View.VISIBLE
            }
        }
    }
}
