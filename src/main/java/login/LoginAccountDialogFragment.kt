/*
 * Shows a login dialog with a fixed, prefilled email and a password field. The login button checks
 * for blank input and otherwise starts CallApiTask, handing it a Handler created in onCreateView.
 * That handler reads "code", "action" and "data" from the reply bundle. Codes starting with "1" or
 * "-84" store the session through AccountUtil and report "loginPassed" to launch3, and any other
 * code shows the wrong-credentials text. When the fragment is destroyed and launch3 is still
 * alive, launch3 is sent "loginRequired".
 */
package login

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.account.CallApiTask
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.launch3.Launch3
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.json.JSONTokener
import passwordreset.PasswordResetDialog

class LoginAccountDialogFragment : DialogFragment() {
    /**
     * Inflated in onCreateDialog and read with !! by attemptLogin and the handler, so it must be
     * set before either of them runs.
     */
    private var rootView: View? = null
    private var handler: Handler? = null
    /**
     * Holds the email that was actually submitted, so the handler saves the same address that was
     * sent to the server.
     */
    private var email: String? = null
    private var yesLabel: String? = null
    /**
     * Set by the caller. When it is null, neither the handler nor onDestroy sends any response.
     */
    var launch3: Launch3? = null
    private val TAG = "CM_LoginDialogFragmentLaunch3"
    private var passwordField: EditText? = null
    /**
     * Copied into the email field, which cannot take focus. It is also passed back with
     * "loginRequired" in onDestroy, whatever the field holds.
     */
    var prefillEmail: String = ""


    /**
     * The email is checked before the password, so only the first failure is shown; with both
     * blank the user sees only the email message. Only the else branch contacts the server.
     */
    fun attemptLogin(layout: ConstraintLayout, email: String, pass: String) {
        // Clears any earlier error so a stale message does not stay under a new attempt.
        rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text = ""
        if (email == "") {
            rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
                .text = resources.getString(R.string.email_cannot_be_blank)
            layout.startAnimation(
                AnimationUtils.loadAnimation(
                    activity,
                    R.anim.buttonshake
                )
            )
        } else if (pass == "") {
            rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
                .text = resources.getString(R.string.password_cannot_be_blank)
            layout.startAnimation(
                AnimationUtils.loadAnimation(
                    activity,
                    R.anim.buttonshake
                )
            )
        } else {
            this.email = email
            val ctx = requireContext()
            // The stored "userId" is sent with the credentials as the last argument of the
            // "loginWithId" call.
            val userId = AccountUtil.getInstance().readString(ctx, "userId")
            // The call is asynchronous. Its result arrives later as a Message on handler, and the
            // action name is echoed back in the bundle for the handler to branch on.
            CallApiTask.start(TAG, handler, "loginWithId", email, pass, userId)
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no activity there is nothing to build the dialog from, so creation fails with
        // IllegalStateException.
        return activity?.let {
            val alertDialogBuilder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            // Inflated with no parent because the AlertDialog supplies the container through
            // setView below.
            rootView = inflater.inflate(
                R.layout.fragment_accountlogin, null
            )
            val etEmail = rootView!!.findViewById<EditText>(R.id.tvUsernameValue)
            passwordField = rootView!!.findViewById(R.id.tvPasswordValue)
            val title = rootView!!.findViewById<TextView>(R.id.tvToolbarText)
            title.text = context?.resources?.getString(R.string.login_account_initial)
            etEmail.setText(prefillEmail)
            // The email cannot be focused or edited, so logins use prefillEmail unless code
            // changes the field.
            etEmail.isFocusable = false

            // Focus goes to the password, the only field the user is expected to type in.
            passwordField?.requestFocus()
            val loginButton = rootView!!.findViewById<ConstraintLayout>(R.id.clLoginButton)
            loginButton.setOnClickListener {
                attemptLogin(loginButton, etEmail.text.toString(), passwordField?.text.toString())
            }

            val forgetPassword = rootView!!.findViewById<TextView>(R.id.tvForgetPassText)
            forgetPassword.setOnClickListener {
                // The reset dialog gets the email currently in the field and is flagged as opened
                // from login.
                val resetDialog =
                    PasswordResetDialog()
                resetDialog.setEmail(etEmail.text.toString())
                resetDialog.setResetFromLogin(true)
                resetDialog.show(requireFragmentManager(), "New Aid")
            }

            alertDialogBuilder.setView(rootView)

            alertDialogBuilder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        FirebaseCrashlytics.getInstance().log(TAG)

        // The literal is a fallback if both resource lookups below throw; any second failure is
        // ignored.
        yesLabel = "Yes"
        try {
            yesLabel = requireActivity().getText(R.string.yes).toString()
        } catch (e: java.lang.Exception) {
            try {
                yesLabel = context?.getString(R.string.yes).toString()
            } catch (e: java.lang.Exception) {
            }
        }

        // Bound to the main looper, so handleMessage runs on the UI thread, where the views and
        // the Toast can be touched.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A reply that arrives after the dialog was closed is dropped: the fragment has no
                // resources then, and launch3 has already been told to ask again.
                if (!isAdded) return

                val bundle = msg.data
                val code = bundle.getString("code")
                val action = bundle.getString("action")
                // A missing code throws here. Matching is by prefix: "1" and "10" both take this
                // branch, while "-84" and "0" do not.
                if (code!!.startsWith("1")) {
                    if (action == "loginWithId") {
                        // The data must be a JSON object. A missing token, userId or balance makes
                        // getString throw, while nick defaults to "" and isPappa to 0.
                        val jsonData = JSONTokener(bundle.getString("data")).nextValue()  as JSONObject
                        val token = jsonData.getString("token")
                        val userId = jsonData.getString("userId")
                        val nick = jsonData.optString("nick","")
                        val balance = jsonData.getString("balance")
                        val isPappa = jsonData.optInt("isPappa", 0)
                        Toast.makeText(
                            this@LoginAccountDialogFragment.context,
                            this@LoginAccountDialogFragment.resources.getString(R.string.login_successful),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The session is stored before the balance, so a balance failure below
                        // still leaves the user logged in.
                        AccountUtil.getInstance().saveLoginUser(this@LoginAccountDialogFragment.context, email, token, userId, nick, isPappa, 1)
                        // The balance is saved with one retry, and a second failure is swallowed
                        // so launch3 is still notified.
                        try {
                            AccountUtil.getInstance().saveString(
                                this@LoginAccountDialogFragment.context!!,
                                "balance",
                                balance
                            )
                        } catch (e: Exception) {
                            try {
                                AccountUtil.getInstance().saveString(
                                    this@LoginAccountDialogFragment.context!!,
                                    "balance",
                                    balance
                                )
                            } catch (ex: java.lang.Exception) {

                            }
                        }
                        launch3?.handleResponse("createDummyAccount", "loginPassed", 0, "")
                    } else {
                        // With a success code but any other action, the only effect is this intent
                        // extra; no session is saved and launch3 is not told.
                        activity!!.intent.putExtra("loginStatus", "2")
                    }
                } else if (code.startsWith("-84")) {
                    // This code also carries a session; it is stored without showing a toast
                    val jsonData = JSONTokener(bundle.getString("data")).nextValue()  as JSONObject
                    val token = jsonData.getString("token")
                    val userId = jsonData.getString("userId")
                    val nick = jsonData.optString("nick","")
                    val balance = jsonData.getString("balance")
                    // Unlike the "1" path, which defaults to 0, a missing flag here falls back to
                    // AccountUtil.getPappaFlag().
                    val isPappa = jsonData.optInt("isPappa", AccountUtil.getPappaFlag())
                    AccountUtil.getInstance().saveLoginUser(this@LoginAccountDialogFragment.context, email, token, userId, nick, isPappa, 1)
                    try {
                        AccountUtil.getInstance().saveString(
                            this@LoginAccountDialogFragment.context!!,
                            "balance",
                            balance
                        )
                    } catch (e: Exception) {
                        try {
                            AccountUtil.getInstance().saveString(
                                this@LoginAccountDialogFragment.context!!,
                                "balance",
                                balance
                            )
                        } catch (ex: java.lang.Exception) {

                        }
                    }
                    launch3?.handleResponse("createDummyAccount", "loginPassed", 0, "")
                } else {
                    // Every other code lands here, including unexpected ones. Errors while
                    // updating the views are printed rather than thrown.
                    try {
                        rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
                            .text = this@LoginAccountDialogFragment.resources.getString(R.string.wrong_credentials)
                        rootView!!.findViewById<ConstraintLayout>(R.id.clLoginButton).startAnimation(
                            AnimationUtils.loadAnimation(
                                activity,
                                R.anim.buttonshake
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }



        return super.onCreateView(inflater, container, savedInstanceState)
    }
    /**
     * Runs on every destroy, including after a successful login, so a still-alive launch3 can
     * receive "loginRequired" after an earlier "loginPassed".
     */
    override fun onDestroy() {
        if (launch3 != null) {
            try {
                launch3?.let {

                    // Skips the callback when launch3 is already torn down.
                    if (!it.isDestroyed) {
                        // The user id must parse as an Int; otherwise the exception is
                        // caught below and launch3 gets no response.
                        val userId = AccountUtil.getInstance().getUserId().toInt()
                        // Reports prefillEmail, not the field text, together with the stored user
                        // id.
                        launch3?.handleResponse("createDummyAccount", "loginRequired", userId,prefillEmail)

                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        super.onDestroy()
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Writes nothing to outState and does not call the superclass, so no field or dialog state is
     * stored for recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }
}
