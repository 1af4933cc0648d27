/*
 * Shows a dialog where the user proves an offer is done, either by entering an account handle or
 * by having a named app installed, and reports that to the server. onCreateDialog reads the
 * offer's "completion" object to pick the mode, builds a CompletionHandler on the main looper, and
 * shows only the matching section of the layout. In account modes the check button validates the
 * handle and starts an "upp" call, which the handler follows with "tcom"; on success it marks the
 * stored task and closes both dialogs. In install mode a delayed check starts "dtc" once the
 * package is found, and the reply updates the creator fragment's balance.
 */
package app.report.dialogs

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.airbnb.lottie.LottieAnimationView
import com.ixmemex.coinbit.R
import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import app.ui.BaseFragment
import packages.PackageChecker
import org.json.JSONObject
import org.json.JSONTokener
import app.help.TiktokHelpDialog
import app.help.TwitterHelpDialog
import java.text.NumberFormat

class TaskCompletionDialog : DialogFragment() {
    /**
     * Receives updateBalance and refreshView from CompletionHandler after a "dtc" reply; it must
     * be set before the dialog is created.
     */
    private var creatorFragment: BaseFragment? = null
    /**
     * Stays null until a handle is submitted; the handler reads it through getAnimationView to
     * hide the spinner after a reply.
     */
    private var animationView: LottieAnimationView? = null
    /**
     * Assigned only in install mode, so in the other modes the status updates in
     * checkPackageInstalled are null-safe no-ops.
     */
    private var packageStatusView: TextView? = null
    /**
     * Created in onCreateDialog; it stays null when the offer, creator fragment or task dialog is
     * missing, and then the "upp" call in submitUsernames is skipped.
     */
    private var completionHandler: CompletionHandler? = null
    private var offer: JSONObject? = null
    private val zero: Int? = 0
    // 1 = TikTok account, 2 = app install, 4 = Twitter account
    private var completionType: Int = 0
    private val numberFormat: NumberFormat = NumberFormat.getIntegerInstance()
    private var taskDialog: NewTaskDialog? = null
    /**
     * Filled from completion.package_installed; org.json's optString gives an empty string when a
     * key is absent.
     */
    private var appName = ""
    private var packageName = ""
    /**
     * Main-looper handler that holds the delayed install checks, so they can all be cancelled in
     * onDestroyView.
     */
    private val checkHandler = Handler(Looper.getMainLooper())

    private fun showTiktokHelp() {
        val newFragment = TiktokHelpDialog()
        // Both help dialogs are shown through the same fragment manager under the same tag.
        newFragment.show(requireFragmentManager(), "New Aid")
    }
    private fun showTwitterHelp() {
        val newFragment = TwitterHelpDialog()
        newFragment.show(requireFragmentManager(), "New Aid")
    }

    private fun onTiktokHelpClick(view: View) {
        showTiktokHelp()
    }

    private fun onTwitterHelpClick(view: View) {
        showTwitterHelp()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    /**
     * Retries with the stored packageName, so every retry checks the same package as the first
     * check did.
     */
    private fun onRetryCheckClick(view: View) {
        checkPackageInstalled(packageName)
    }

    /**
     * Each call posts its own delayed callback, so several taps within one second each run a
     * separate check.
     */
    fun checkPackageInstalled(packageName: String){
        packageStatusView?.text = resources.getString(R.string.checking)
        // The check runs one second later on the main looper, so the 'checking' text is drawn first.
        checkHandler.postDelayed({
            try {
                val installed = PackageChecker.getInstance().isPackageInstalled(
                    activity,
                    packageName
                )

                if (installed) {
                    packageStatusView?.text = resources.getString(R.string.status_app_installed)

                    val token = AccountUtil.getInstance().cachedToken
                    // Unix time in seconds: 1,700,000,000,123 ms divided by 1000 gives
                    // 1,700,000,000; the integer division drops the milliseconds.
                    val completedTime = System.currentTimeMillis() / 1000

                    // The reward times the cached coin value: a reward of 50 at a coin value of
                    // 0.02 gives 1.0, and a missing reward gives 0.0. It is sent as a string next
                    // to the raw reward string.
                    val value = offer!!.optDouble("reward", 0.0) * AccountUtil.getInstance().lastCoinValue
                    // The "dtc" action name is what CompletionHandler matches to parse the balance
                    // from the reply.
                    CallApiTask.start("CM_TaskCompletionDialog",
                        completionHandler,
                        "dtc",
                        token,
                        offer!!.optString("netId", "0"),
                        offer!!.optString("id", "0"),
                        "$completedTime",
                        offer!!.optString("reward", "0"),
                        "$value",
                    )

                    // The flag is set before dismissIfPending is called. This dialog then closes
                    // without waiting for the server; the reply is still handled by
                    // completionHandler.
                    taskDialog?.dismissPending = true
                    taskDialog?.dismissIfPending()
                    dismiss()
                } else {
                    // The dialog stays open, so the user can install the app and tap the loading
                    // image to check again.
                    packageStatusView?.text = resources.getString(R.string.status_app_not_installed)
                }
            } catch (e: Exception) {
            }
        }, 1000)
    }

    fun getAnimationView(): LottieAnimationView? {
        return animationView
    }

    fun setOffer(offer: JSONObject?) {
        this.offer = offer
    }

    fun setTaskDialog(taskDialog: NewTaskDialog?) {
        this.taskDialog = taskDialog
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Any missing input (a null offer, creator fragment or task dialog) throws here and is
        // swallowed. completionType then stays 0 and no section is shown.
        try {
            val netId = offer!!.optString("netId", "0")
            val taskId = offer!!.optString("id", "0")

            completionHandler = CompletionHandler(
                requireContext(),
                Looper.getMainLooper(),
                creatorFragment!!,
                this,
                netId,
                taskId, taskDialog!!
            )

            // The order sets precedence: a TikTok flag of 1 beats a Twitter flag, which beats
            // package_installed. For example, {"tiktok":1,"twitter":1} gives 1, and
            // {"tiktok":0,"package_installed":{...}} gives 2.
            if (offer!!.has("completion")) {
                val completionConfig = offer!!.getJSONObject("completion")
                if (completionConfig.has("tiktok") && (completionConfig.optInt("tiktok", 0) == 1)) {
                    completionType = 1
                } else if (completionConfig.has("twitter") && (completionConfig.optInt(
                        "twitter",
                        0
                    ) == 1)
                ) {
                    completionType = 4
                } else if (completionConfig.has("package_installed")) {
                    val packageConfig = completionConfig.getJSONObject("package_installed")
                    completionType = 2
                    appName = packageConfig.optString("name")
                    packageName = packageConfig.optString("package")
                }
            }
        } catch (e: Exception) {

        }

        // The AlertDialog needs the hosting activity; without one this throws instead of returning
        // a dialog.
        val builder = activity?.let { AlertDialog.Builder(it) }
            ?: throw IllegalStateException("Activity cannot be null")
        val inflater = requireActivity().layoutInflater
        val completionView = inflater.inflate(R.layout.fragment_task_completion, null)

        val clTiktokAccount =
            completionView.findViewById<ConstraintLayout>(R.id.clTiktokAccount)
        val clTwitterAccount =
            completionView.findViewById<ConstraintLayout>(R.id.clTwitterAccount)
        val clPackageInstall =
            completionView.findViewById<ConstraintLayout>(R.id.clPackageInstall)

        val etTiktok = completionView.findViewById<EditText>(R.id.etTiktok)
        val etTwitter = completionView.findViewById<EditText>(R.id.etTwitter)
        // Both status texts start hidden; tvRequirementError only appears when validation fails.
        val tvChecking = completionView.findViewById<TextView>(R.id.tvChecking)

        tvChecking.visibility = View.INVISIBLE
        val tvRequirementError = completionView.findViewById<TextView>(R.id.tvRequirementError)
        tvRequirementError.visibility = View.INVISIBLE
        val clCheckButton = completionView.findViewById<ConstraintLayout>(R.id.clCheckButton)

        // The listener captures these views, so validation reads the text fields' contents at
        // click time rather than at creation.
        val clickListener = View.OnClickListener { v ->
            onCheckClick(
                tvRequirementError,
                this,
                etTiktok,
                etTwitter,
                completionView,
                clCheckButton,
                v
            )
        }
        clCheckButton.setOnClickListener(clickListener)

        val imvTiktokQuestionMark = completionView.findViewById<ImageView>(R.id.tvTiktokQuestionMark)

        imvTiktokQuestionMark.setOnClickListener { v -> onTiktokHelpClick(v)  }

        val imvTwitterQuestionMark = completionView.findViewById<ImageView>(R.id.tvTwitterQuestionMark)

        imvTwitterQuestionMark.setOnClickListener { v -> onTwitterHelpClick(v)  }

        val clCancelButton = completionView.findViewById<ConstraintLayout>(R.id.clCancelButton)

        clCancelButton.setOnClickListener { v -> onCancelClick(v) }

        // Prefills both fields from the saved profile values; a missing or empty saved value
        // leaves the field as inflated.
        try {
            activity?.baseContext?.let {
                val savedTiktokusernamevalue = AccountUtil.getInstance().readString(it, "profile_tiktokusername")
                savedTiktokusernamevalue?.let { sttu ->
                    if (sttu.isNotEmpty()) {
                        etTiktok.setText(sttu)
                    }
                }
            }
            activity?.baseContext?.let {
                val savedTwitterusernamevalue = AccountUtil.getInstance().readString(it, "profile_twitterusername")
                savedTwitterusernamevalue?.let { sttu ->
                    if (sttu.isNotEmpty()) {
                        etTwitter.setText(sttu)
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Puts the cursor after any prefilled text so typing appends to it.
        etTiktok.setSelection(etTiktok.length())
        etTwitter.setSelection(etTwitter.length())

        // Every section is hidden first, so exactly one shows for types 1, 2 and 4, and none for
        // type 0.
        clTiktokAccount.visibility = View.GONE
        clPackageInstall.visibility = View.GONE
        clTwitterAccount.visibility = View.GONE

        if (completionType == 1) {
            clTiktokAccount.visibility = View.VISIBLE
        }
        if (completionType == 4) {
            clTwitterAccount.visibility = View.VISIBLE
        }
        // Types 2 and 3 share the install section.
        if (completionType == 2 || completionType == 3) {
            clPackageInstall.visibility = View.VISIBLE

            val packageNameValue = completionView.findViewById<TextView>(R.id.tvPackageInstallAppNameValue)
            packageNameValue.text = appName

            val ivPackageLoading = completionView.findViewById<ImageView>(R.id.ivPackageInstallStatusLoading)

            // Assigned before checkPackageInstalled runs, so the "checking" text and the result
            // land on this view.
            packageStatusView = completionView.findViewById<TextView>(R.id.tvPackageInstallAppStatusValue)

            // Tapping the loading image reruns the install check.
            ivPackageLoading.setOnClickListener { v -> onRetryCheckClick(v)  }
            checkPackageInstalled(packageName)
        }

        builder.setView(completionView)
        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending install check, so a callback posted before the view went away does not
        // update it or call the server afterwards.
        checkHandler.removeCallbacksAndMessages(null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    fun setCreatorFragment(creatorFragment: BaseFragment?) {
        this.creatorFragment = creatorFragment
    }

    companion object {
        /**
         * Entry point for the check button; it only forwards to submitUsernames with the views
         * captured in onCreateDialog.
         */
        fun onCheckClick(
            tvRequirementError: TextView,
            dialog: TaskCompletionDialog,
            etTiktok: EditText,
            etTwitter: EditText,
            taskCompletionView: View,
            clCheckButton: ConstraintLayout,
            v: View
        ) {
            submitUsernames(tvRequirementError, dialog, etTiktok, etTwitter, taskCompletionView, clCheckButton, v)
        }

        private fun submitUsernames(
            tvRequirementError: TextView,
            dialog: TaskCompletionDialog,
            etTiktok: EditText,
            etTwitter: EditText,
            taskCompletionView: View,
            clCheckButton: ConstraintLayout,
            v: View
        ) {
            tvRequirementError.visibility = View.INVISIBLE
            // Only the active mode's field is validated. Type 1 uses the TikTok field and type 4
            // the Twitter field; "" or a lone "@" counts as empty. For example, "@" gives the
            // empty error, "bob" gives the missing-@ error, and "@bob" passes.
            if ((dialog.completionType == 1 && etTiktok.text.toString() == "") || (dialog.completionType == 1 && etTiktok.text.toString() == "@") ||
                (dialog.completionType == 4 && etTwitter.text.toString() == "") || (dialog.completionType == 4 && etTwitter.text.toString() == "@")) {
                tvRequirementError.visibility = View.VISIBLE
                tvRequirementError.text =
                    dialog.resources.getString(R.string.account_cannot_be_empty)
                tvRequirementError.startAnimation(
                    AnimationUtils.loadAnimation(
                        dialog.activity,
                        R.anim.buttonshake
                    )
                )
            } else if ((dialog.completionType == 1 && !etTiktok.text.toString().startsWith("@")) || (dialog.completionType == 4 && !etTwitter.text.toString().startsWith("@"))) {
                tvRequirementError.visibility = View.VISIBLE
                tvRequirementError.text =
                    dialog.resources.getString(R.string.account_should_start_with_at)
                tvRequirementError.startAnimation(
                    AnimationUtils.loadAnimation(
                        dialog.activity,
                        R.anim.buttonshake
                    )
                )
            } else {
                // For types other than 1 and 4 both checks pass, but this block does nothing, so
                // the click has no effect.
                try {
                    if (dialog.completionType == 1 || dialog.completionType == 4 ) {
                        // Both handles are saved whichever mode is active, including the other
                        // field's current text, and both are sent in the "upp" call.
                        dialog.activity?.baseContext?.let {
                            AccountUtil.getInstance()
                                .saveString(
                                    it, "profile_tiktokusername",
                                    etTiktok.text.toString()
                                )
                        }
                        dialog.activity?.baseContext?.let {
                            AccountUtil.getInstance()
                                    .saveString(
                                    it, "profile_twitterusername",
                                    etTwitter.text.toString()
                                )
                        }

                        // Shows the loading spinner and hides the check button so the request
                        // cannot be resubmitted. The handler's failure branch shows the button
                        // again.
                        val animationView = taskCompletionView.findViewById<LottieAnimationView>(R.id.animationView)
                        dialog.animationView = animationView
                        animationView?.visibility = View.VISIBLE
                        dialog.animationView?.setAnimation(R.raw.loading)
                        dialog.animationView?.playAnimation()

                        clCheckButton.visibility = View.INVISIBLE
                        val token = AccountUtil.getInstance().cachedToken

                        // The "upp" call starts the chain that CompletionHandler continues with
                        // "tcom"; without a handler nothing is sent.
                        dialog.completionHandler?.let {
                            CallApiTask.start("CM_TaskCompletionDialog",
                                it, "upp", token,
                                etTiktok.text.toString(),
                                etTwitter.text.toString()
                            )
                        }
                    }
                } catch (e: Exception) {

                }

            }
        }
    }

    /**
     * Runs on the main looper and routes server replies by the "action" string in the message
     * bundle. A "code" of "1" means success; any other code, or none, takes the failure branch.
     */
    @SuppressLint("HandlerLeak")
    class CompletionHandler(
        private val mContext: Context,
        looper: Looper,
        private var fragment: BaseFragment,
        private var dialog: TaskCompletionDialog,
        private var netId: String,
        private var taskId: String,
        private var taskDialog: NewTaskDialog
    ) :
        Handler(looper) {

        override fun handleMessage(message: Message) {

            val data = message.data
            val code = data.getString("code")
            val action = data.getString("action")

            // Kotlin's equals on a nullable String returns false for null, so a missing code is
            // treated as failure.
            if (code.equals("1")) {

                if (action == "upp") {
                    try {
                        // Only a successful "upp" leads to "tcom", and it reuses the net and task
                        // ids captured when the handler was built.
                        val dataString = data.getString("data")

                        // after the profile update, request the task completion
                        val token = AccountUtil.getInstance().cachedToken
                        CallApiTask.start("CM_TaskCompletionDialog",
                            this, "tcom", token, netId, taskId)

                    } catch (e: Exception) {
                    }
                } else if (action == "tcom") { // task completion
                    try {
                        val dataString = data.getString("data")

                        // Only a reply of "ok" rewrites the stored task with status 5. Any other
                        // reply still shows the waiting toast and closes both dialogs.
                        if (dataString == "ok") {
                            val json = OfferUtil.getStoredTask(taskId, mContext)
                            if (json != null) {
                                // The stored task string is parsed, changed and saved back whole
                                // through OfferUtil.saveTask.
                                val offer = JSONTokener(json).nextValue() as JSONObject
                                offer.put("status", 5)
                                val offerString = offer.toString()
                                OfferUtil.saveTask(offerString, mContext)
                            }
                        }

                        Toast.makeText(dialog.context, dialog.context?.resources?.getString(R.string.task_completed_waiting_validation), Toast.LENGTH_LONG).show()
                        // Closes the task dialog first, then hides the spinner and this dialog. An
                        // exception anywhere here still dismisses this dialog.
                        taskDialog.dismiss()
                        dialog.getAnimationView()?.visibility = View.INVISIBLE
                        dialog.dismiss()

                    } catch (e: Exception) {
                        dialog.dismiss()
                    }
                } else if (action == "dtc") { // app install completion, paid at once
                    try {
                        // The reply data is parsed as a JSON object: {"balance":"1200"} gives
                        // "1200", which is saved under "balance" and passed to the fragment before
                        // it refreshes.
                        val balance = (JSONTokener(data.getString("data")).nextValue() as JSONObject).getString("balance")
                        AccountUtil.getInstance().saveString(mContext, "balance", balance)
                        fragment.updateBalance(balance)
                        fragment.refreshView()
                    } catch (e: Exception) {
                    }
                }
            } else {
                // a failed step stops the spinner and offers the check button again
                dialog.getAnimationView()?.visibility = View.INVISIBLE
                // The check button is looked up in the shown dialog's view, since the handler
                // holds no direct reference to it.
                dialog.dialog?.findViewById<View>(R.id.clCheckButton)?.visibility = View.VISIBLE
                Toast.makeText(mContext, mContext.resources.getString(R.string.problem_try_again_later), Toast.LENGTH_LONG).show()
            }
        }

    }
}
