/*
 * Shows an account sign-up dialog with email, nickname and two password fields, checks them
 * locally, and sends a create-account request through CallApiTask. onCreateDialog builds the view
 * and wires the button, focus and typing listeners. onCreateView, which the click path relies on,
 * loads the message strings and creates the main-thread Handler that receives the API reply. A
 * button press runs validateInputs, which either returns an error code that the click listener
 * turns into a red border on one field, or stores the email and starts the request. The Handler
 * then saves the login and closes the dialog, or writes an error into the info label, and closing
 * also dismisses any parent dialog.
 */
package login

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.account.AccountUtil
import app.ui.BaseFragment
import app.ui.DashboardView
import app.util.EmailValidator
import com.ixmemex.coinbit.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.regex.Pattern
import org.json.JSONObject
import org.json.JSONTokener

@Suppress("ObjectLiteralToLambda")
class AccountCreateDialogFragment : DialogFragment() {

    /**
     * Cached in onCreateView and handed to AccountUtil when a successful reply is saved.
     */
    private var context: Context? = null
    /**
     * Created in onCreateView and passed to CallApiTask, so replies are handled on the main
     * looper.
     */
    private var handler: Handler? = null
    private val logTag = "CM_AccountCreateDialogFragment"
    /**
     * Return codes of validateInputs, each a distinct value; the click listener compares against
     * them to pick which field to highlight.
     */
    private var resultEmailError: Int = 1
    private var resultPasswordError: Int = 2
    private var resultPasswordMismatch: Int = 3
    private var resultSuccess: Int = 4
    private var resultNickError: Int = 5
    /**
     * Set by validateInputs just before the request starts, because the reply handler saves it
     * with the login and reads only token, userId, nick and isPappa from the reply.
     */
    private var email:String = ""
    private var rootView: View? = null
    /**
     * Localized texts loaded in onCreateView and read later by validateInputs, the reply handler
     * and PasswordWatcher.
     */
    private var passwordRequirementsStart: String = ""
    private var passwordRequirements6Chars: String = ""
    private var userExistsMessage: String = ""
    private var changeNicknameMessage: String = ""
    private var badwordMessage: String = ""
    private var emailInvalidMessage: String = ""
    private var nickEmptyMessage: String = ""
    private var nickAtMessage: String = ""
    private var passwordBlankMessage: String = ""
    private var passwordCriteriaMessage:String=""
    private var passwordMismatchMessage:String=""
    private var nicknameNeeded: TextView? = null
    private var passwordWarning: TextView? = null
    /**
     * Set by the caller; after a successful sign-up creatorFragment is refreshed, and
     * returnToCreator decides whether it is also told to switch screen.
     */
    var creatorFragment: BaseFragment? = null
    private var parentDialog: DialogFragment? = null
    var returnToCreator:Boolean = false

    /**
     * Remembers the dialog that opened this one so onDismiss can close it too.
     */
    fun setParentDialog(dialog: DialogFragment?) {
        parentDialog = dialog
    }

    private fun isValidPassword(pass: String): Boolean {
        // Accepts six or more characters drawn only from letters, digits and @#$%^+=!; for example
        // "abc12!" matches, "abc12" is one short and "abc 12!" fails on the space.
        val pattern = Pattern.compile("^([0-9A-Za-z@#\$%^+=!]){6,}\$")
        val matcher = pattern.matcher(pass)
        return matcher.matches()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var builder: AlertDialog.Builder? = null

        // When no activity is attached the builder stays null and the throw at the end fires.
        this.activity?.let {
            builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            rootView = inflater.inflate(R.layout.fragment_accountcreate, null)
            val etEmail = rootView!!.findViewById<EditText>(R.id.tvUsernameValue)
            val etNick = rootView!!.findViewById<EditText>(R.id.tvNickValue)
            val etPassword = rootView!!.findViewById<EditText>(R.id.tvPasswordValue)
            passwordWarning = rootView!!.findViewById(R.id.tvPasswordWarningValue)
            val etPassword2 = rootView!!.findViewById<EditText>(R.id.tvPasswordValue2)
            val clLogin = rootView!!.findViewById<ConstraintLayout>(R.id.clLoginButton)
            clLogin.setOnClickListener {


                // The stored userId is sent as the device id; the !! below makes a missing value
                // throw inside the click.
                val androidId = AccountUtil.getInstance().readString(requireContext(), "userId")
                // Email and both passwords are trimmed but the nickname is not, so a nickname of
                // only spaces passes the empty check.
                val email = etEmail.text.toString().trim()
                val nick = etNick.text.toString()
                val password = etPassword.text.toString().trim()
                val password2 = etPassword2.text.toString().trim()

                // On success the request is already under way and nothing else happens here; the
                // reply arrives through handler.
                val code = this.validateInputs(email, nick, password, password2, androidId!!)
                if (code != resultSuccess) {
                    val activity = this.activity
                    // Any failure shakes the button; the branches then put a red border and focus
                    // on the one field at fault and clear the other fields' backgrounds.
                    clLogin.startAnimation(AnimationUtils.loadAnimation(activity,R.anim.buttonshake))
                    if (code == resultEmailError) {
                        etNick.setBackgroundColor(Color.TRANSPARENT)
                        etEmail.requestFocus()
                        etEmail.setBackgroundResource(R.drawable.error_border_red)
                        etPassword.setBackgroundColor(Color.TRANSPARENT)
                        etPassword2.setBackgroundColor(Color.TRANSPARENT)
                    } else if (code==resultNickError){
                        etNick.requestFocus()
                        etNick.setBackgroundResource(R.drawable.error_border_red)
                        etEmail.setBackgroundColor(Color.TRANSPARENT)
                        etPassword.setBackgroundColor(Color.TRANSPARENT)
                        etPassword2.setBackgroundColor(Color.TRANSPARENT)
                    } else if (code == resultPasswordError) {
                        etNick.setBackgroundColor(Color.TRANSPARENT)
                        etPassword.requestFocus()
                        etEmail.setBackgroundColor(Color.TRANSPARENT)
                        etPassword.setBackgroundResource(R.drawable.error_border_red)
                        // Copies the email field's width onto the password field while it is
                        // marked.
                        etPassword.layoutParams.width = etEmail.layoutParams.width
                        etPassword2.setBackgroundColor(Color.TRANSPARENT)
                    } else if (code == resultPasswordMismatch) {
                        etNick.setBackgroundColor(Color.TRANSPARENT)
                        etPassword2.requestFocus()
                        etEmail.setBackgroundColor(Color.TRANSPARENT)
                        etPassword.setBackgroundColor(Color.TRANSPARENT)
                        etPassword2.setBackgroundResource(R.drawable.error_border_red)
                    }
                }
            }

            // Leaving a field removes its red border; the nickname field has no such listener, so
            // its border stays until another validation result clears it.
            etEmail.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        etEmail.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            etPassword.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        etPassword.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

            // Recolors the length hint on every edit of the first password field.
            etPassword.addTextChangedListener(PasswordWatcher(etPassword, this))
            etPassword2.onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        etPassword2.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            // The nickname explanation starts hidden and the info icon toggles it on each tap.
            this.nicknameNeeded = rootView!!.findViewById<TextView>(R.id.tvNicknameNeeded)
            this.nicknameNeeded?.visibility = View.GONE
            val nicknameWhy = rootView!!.findViewById<ImageView>(R.id.tvNicknameWhy)
            nicknameWhy.setOnClickListener {
                if (this.nicknameNeeded?.visibility == View.VISIBLE) {
                    this.nicknameNeeded?.visibility = View.GONE
                } else {
                    this.nicknameNeeded?.visibility = View.VISIBLE
                }
            }

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder!!.setView(rootView)
        }
        // Throws rather than returning a dialog without content.
        return builder?.create() ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Everything set here is state the click and reply paths need later, since the visible
        // layout comes from the AlertDialog built in onCreateDialog.
        context = getContext()

        // Adds a breadcrumb to the Crashlytics log so later crash reports show this dialog was
        // opened.
        FirebaseCrashlytics.getInstance().log(logTag)

        this.passwordRequirementsStart=resources.getString(R.string.password_requirements_start)
        this.passwordRequirements6Chars=resources.getString(R.string.password_requirements_6_chars)

        this.userExistsMessage=resources.getString(R.string.user_exists)
        this.changeNicknameMessage=resources.getString(R.string.change_nickname)
        this.badwordMessage=resources.getString(R.string.nickname_contains_badword)
        this.emailInvalidMessage=resources.getString(R.string.email_not_valid)
        this.nickEmptyMessage=resources.getString(R.string.nickname_cannot_be_empty)
        this.passwordBlankMessage=resources.getString(R.string.password_not_blank)
        this.passwordCriteriaMessage=resources.getString(R.string.password_minimum_criteria_not_met)
        this.passwordMismatchMessage=resources.getString(R.string.passwords_equal)
        this.nickAtMessage=resources.getString(R.string.nickname_cannot_include_at)

        // Replies carry code, action and data strings in the message bundle; code must be present
        // or the !! below throws.
        this.handler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Log.d(logTag, "message is :" + msg.data)
                val bundle = msg.data
                val code = bundle.getString("code")
                val action = bundle.getString("action")

                // Any code beginning with 1 counts as success, so "1" and "100" both take this
                // path; the error codes are tested only after it.
                if (code!!.startsWith("1")) {
                    if (action == app.account.CallApiTask.createAccountAction) {
                        val data = bundle.getString("data")
                        // data must hold a JSON object; missing keys fall back to empty strings or
                        // 0.
                        val jsonObject = JSONTokener(data).nextValue() as JSONObject
                        val loginToken = jsonObject.optString("token", "")
                        val loginUserId = jsonObject.optString("userId", "")
                        val loginUserNick = jsonObject.optString("nick", "")
                        val loginIsPappa = jsonObject.optInt("isPappa", 0)

                        // Stores the email kept by validateInputs together with the returned
                        // token, id, nick and isPappa; the final 1 is passed as given.
                        AccountUtil.getInstance().saveLoginUser(
                            context,
                            email,
                            loginToken,
                            loginUserId,
                            loginUserNick,
                            loginIsPappa,
                            1
                        )

                        val creatorFragmentIsDashboard: DashboardView? =
                            creatorFragment
                        creatorFragmentIsDashboard?.refreshView()

                        // switchScreen runs only when the caller asked to return, after the
                        // refresh above.
                        if (returnToCreator == true) {
                            val creatorFragmentIsDashboard: DashboardView? =
                                creatorFragment
                            creatorFragmentIsDashboard?.switchScreen(13)
                        }
                        // Any exception from dismiss is ignored, so the saved login is kept even
                        // if the dialog cannot close.
                        try {
                            dismiss()
                        } catch (e: Exception) {
                        }
                    } else {
                        // A successful reply for some other action only marks loginStatus "2" on
                        // the activity intent and logs the code.
                        val activity = activity
                        val intent = activity!!.getIntent()
                        intent.putExtra("loginStatus", "2")
                        Log.d(
                            logTag,
                            "Action Create Account returned with Code $code"
                        )
                    }
                } else if (code == "-2") {
                    // Code -2 means the user already exists; it is compared exactly, unlike the
                    // prefix checks around it.
                    rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text =
                        userExistsMessage
                    Log.d(logTag, "user exists")
                } else if (code.startsWith("-85")) {
                    // Any code starting with -85 reads the offending word from data and shows it
                    // in quotes after the change-nickname and bad-word texts, e.g. badword x gives
                    // the two texts followed by ": "x"".
                    val tvInfoLabel = rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
                    val badword = (JSONTokener(bundle.getString("data")).nextValue() as JSONObject)
                        .optString("badword", "")
                    tvInfoLabel.text =changeNicknameMessage+" "+
                            badwordMessage+": \"" +badword + "\""
                    Log.d(logTag, "bad word detected")
                } else {
                    // Every other code, including other negative ones, shows a fixed English
                    // message.
                    rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text =
                        "Unexpected error: please try again later."
                    Log.d(logTag, "unexpected error")
                }
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        try {
            // Closing this dialog also closes the one that opened it; failures are only logged.
            parentDialog?.dismiss()
        } catch(e:Exception){
            Log.d(logTag,"exception ${e.message}")
        }
    }

    fun validateInputs(
        usernameInput: String,
        nicknameInput: String,
        passwordInput: String,
        password2Input: String,
        androidId: String
    ): Int? {
        // Clears the previous message first so only the current problem is shown.
        val tvInfoLabel = rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
        tvInfoLabel.text = ""

        // Checks run in a fixed order and stop at the first failure: nickname empty, nickname with
        // @, email, password blank, password pattern, then mismatch; with an empty nickname and a
        // bad email only the nickname error is reported.
        if (nicknameInput == "") {
            tvInfoLabel.text = nickEmptyMessage
            return resultNickError
        }

        if (nicknameInput.contains("@")) {
            tvInfoLabel.text = nickAtMessage
            return resultNickError
        }

        if (usernameInput == "" || !EmailValidator.isValidEmail(usernameInput)) {
            tvInfoLabel.text = emailInvalidMessage
            return resultEmailError
        } else if (passwordInput == "") {
            tvInfoLabel.text = passwordBlankMessage
            return resultPasswordError
        } else if (!isValidPassword(passwordInput)) {
            tvInfoLabel.text = passwordCriteriaMessage
            return resultPasswordError
        } else if (passwordInput != password2Input) {
            tvInfoLabel.text=passwordMismatchMessage
            return resultPasswordMismatch
        }
        // Only reached when every check passes; the email is kept for the reply handler before the
        // request starts.
        email=usernameInput

        // Sends the untrimmed nickname with the trimmed email and password; the result comes back
        // to handler.
        app.account.CallApiTask.start(
            logTag,
            handler,
            app.account.CallApiTask.createAccountAction,
            usernameInput,
            passwordInput,
            nicknameInput,
            androidId
        )
        // Returned right after starting the request, before any reply, so success here means the
        // request was sent, not that the account was created.
        return resultSuccess
    }

    /**
     * Update the password warning to the user as they type
     */
    private class PasswordWatcher(
        private val editText: EditText,
        private val fragment: AccountCreateDialogFragment
    ) : TextWatcher {

        /**
         * Only afterTextChanged does work; this and onTextChanged are required by TextWatcher and
         * do nothing.
         */
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            return
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            return
        }

        override fun afterTextChanged(s: Editable) {
            // Tests only length, so six characters turn the hint white even if they would fail the
            // pattern in isValidPassword; five or fewer show it in #FF0063.
            val longEnough = editText.text.toString().length > 5
            var passwordWarningText:String
            if ((longEnough  ))
                passwordWarningText=
                    fragment.passwordRequirementsStart+": <font color=#ffffff>${fragment.passwordRequirements6Chars}</font>"
            else
                passwordWarningText=
                    fragment.passwordRequirementsStart+": <font color=#FF0063>${fragment.passwordRequirements6Chars}</font>"
            // API 24 and later use the flag-based fromHtml; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragment.passwordWarning?.text = Html.fromHtml(passwordWarningText, Html.FROM_HTML_MODE_LEGACY)
            } else {
                fragment.passwordWarning?.text = Html.fromHtml(passwordWarningText)
            }
        }
    }

}
