/*
 * Shows a dialog that logs the user in with a Google account and passes the outcome to a Launch3
 * screen. The sign-in button launches Google's sign-in activity through an activity-result
 * launcher. A successful result sends the account's email, display name and server auth code to
 * CallApiTask together with the handler built in onCreateView. That handler reads the reply's
 * code, action and data, stores the login through AccountUtil and reports "loginPassed" to the
 * launch screen. When the fragment is destroyed, onDestroy also reports "loginRequiredGmail" with
 * the stored user id.
 */
package login

import android.app.Activity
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
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.launch3.Launch3
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.shobhitpuri.custombuttons.GoogleSignInButton
import org.json.JSONObject
import org.json.JSONTokener
import views.ViewIds
import app.account.AccountUtil
import app.account.CallApiTask

class GmailLoginDialog : DialogFragment() {

    /**
     * Inflated layout, set in onCreateDialog and read again by the handler to show the
     * wrong-credentials text and the shake animation.
     */
    private var dialogView: View? = null
    private var handler: Handler? = null
    private var yesText: String? = null
    /**
     * Error line inside the dialog. It is cleared when the dialog is built and filled on sign-in
     * failure or on a -3 server result.
     */
    private var errorView: TextView? = null
    /**
     * Screen that receives "loginPassed" and "loginRequiredGmail" through handleResponse. If it is
     * null, those reports are skipped.
     */
    private var launchScreen: Launch3? = null
    private val logTag = "CM_LoginDialogGmail"
    /**
     * Shown in the dialog and used as the stored email for "loginWithId" and "-84" replies. It
     * must be set before onCreateDialog runs, because the text view reads it only once.
     */
    private var emailAddress: String? = ""

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created,
     * which the Activity Result API requires.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleSignInResult(result)
    }

    private fun startGoogleSignIn(v: View?) {

        val readScope = Scope("https://www.googleapis.com/auth/userinfo.email")
        // Asks for the email, the email-read scope and a server auth code. The true flag forces a
        // code that can be exchanged for a refresh token.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().requestScopes(readScope)
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
            .build()

        val signInClient: GoogleSignInClient = GoogleSignIn.getClient(requireActivity(), signInOptions)
        val signInIntent = signInClient.signInIntent
        signInLauncher.launch(signInIntent)
    }

    /**
     * Only a RESULT_OK result leads to a server call. Any other result code, or a null result,
     * produces no request and no error text.
     */
    private fun handleSignInResult(result: ActivityResult?) {


        if (result?.resultCode == Activity.RESULT_OK) {
            val intent = result.data

            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                // getResult throws ApiException when sign-in failed. In that case no server call
                // is made, and the catch below shows an error.
                val account = task.getResult(ApiException::class.java)!!
                // The reply does not come back here. CallApiTask posts it to handler, where the
                // action "loginWithGoogle" selects the branch that handles it.
                CallApiTask.start(
                        logTag,
                    handler,
                        "loginWithGoogle",
                    AccountUtil.getInstance().getCachedToken(),
                        account.email,
                        account.displayName,
                        account.serverAuthCode
                )

            } catch (e: ApiException) {

                errorView?.text = resources.getString(R.string.error_occured)
            }
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
            val intent = result.data
            val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                val bundle = intent?.extras
                bundle?.keySet();
                val account = task.getResult(ApiException::class.java)!!
            } catch (e: ApiException) {

                val code = e.statusCode
            }
        }
    }

    fun getLaunchScreen(): Launch3? {
        return launchScreen
    }

    fun setLaunchScreen(launch3: Launch3?) {
        launchScreen = launch3
    }

    fun getEmailAddress(): String? {
        return emailAddress
    }

    fun setEmailAddress(email: String?) {
        emailAddress = email
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // Get the layout inflater
            val inflater = requireActivity().layoutInflater;

// Inflate and set the layout for the dialog
// Pass null as the parent view because its going in the dialog layout
            dialogView = inflater.inflate(R.layout.fragment_accountlogingmail, null)

            // Reads emailAddress once, so later calls to setEmailAddress do not change the text on
            // screen.
            dialogView!!.findViewById<TextView>(R.id.tvEmailAddress).text = getEmailAddress()

            errorView = dialogView!!.findViewById<TextView>(R.id.tvError)
            errorView?.text = ""

            dialogView!!.findViewById<TextView>(R.id.tvInfo).text = resources.getString(R.string.account_linked_to_gmail)

            dialogView!!.findViewById<TextView>(R.id.tvToolbarText).setText(context?.resources?.getString(R.string.login_account_initial))

            // The click only starts Google sign-in. All later work runs in handleSignInResult and
            // the handler.
            dialogView!!.findViewById<GoogleSignInButton>(ViewIds.signInButton).setOnClickListener { startGoogleSignIn(it) }

            builder.setView(dialogView)
            // Create the AlertDialog object and return it
            builder.create()
        }
                ?: throw IllegalStateException("Activity cannot be null")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        FirebaseCrashlytics.getInstance().log(logTag)

        // "Yes" stays as the default when both resource lookups below throw.
        yesText = "Yes"
        try {

            yesText = requireActivity().getText(R.string.yes).toString()
        } catch (e: Exception) {
            try {
                yesText = context?.getString(R.string.yes).toString()
            } catch (e: Exception) {
            }

        }

        // Bound to the main looper so that handleMessage can touch views and show a Toast.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A reply that arrives after the dialog was closed is dropped: the fragment has no
                // context then, and the launch screen has already been told to ask again.
                if (!isAdded) return

                val bundle = msg.data
                val code = bundle.getString("code")
                val action = bundle.getString("action")
                // The code prefix picks the path: "1" for a success handled by action, "-84" for a
                // login reply read like loginWithId, and anything else for wrong credentials. A
                // message without "code" throws on code!!.
                if (code!!.startsWith("1")) {

                    if (action == "loginWithId") {
                        val data = bundle.getString("data")

                        // getString throws JSONException when token, userId or balance is missing,
                        // while nick and isPappa fall back to defaults.
                        val reply = JSONTokener(data).nextValue() as JSONObject
                        val token = reply.getString("token")
                        val userId = reply.getString("userId")
                        val nick = reply.optString("nick", "")
                        val balance = reply.getString("balance")
                        val isPappa = reply.optInt("isPappa", 0)

                        Toast.makeText(context, resources.getString(R.string.login_successful), Toast.LENGTH_SHORT).show()
                        AccountUtil.getInstance().saveLoginUser(context, getEmailAddress(), token, userId, nick, isPappa, 1)

                        // Saving the balance is tried a second time if the first attempt fails
                        try {
                            AccountUtil.getInstance().saveString(context!!, "balance", balance)
                        } catch (e: Exception) {
                            try {
                                AccountUtil.getInstance().saveString(context!!, "balance", balance)
                            } catch (e: Exception) {
                            }
                        }
                        getLaunchScreen()?.handleResponse("createDummyAccount", "loginPassed", 0, "")


                    } else if (action == "loginWithGoogle") {


                        val data = bundle.getString("data")

                        val reply = JSONTokener(data).nextValue() as JSONObject
                        val token = reply.optString("token", "")
                        // A missing "res" becomes -9, which matches no branch below, so nothing is
                        // saved or shown.
                        val resCode = reply.optInt("res", -9)
                        val email = reply.optString("e", "")
                        val nick = reply.optString("d", "")
                        val isPappa = reply.optInt("isPappa", 0)
                        val balance = reply.optDouble("b", 0.0)



                        // -3 shows a support code. 1 stores the token sent by the server. 2 keeps
                        // the cached token and refreshes only the email, nick, flag and balance.
                        when (resCode) {
                            -3 -> {
                                errorView?.text = resources.getString(R.string.error_occured) + " " + resources.getString(R.string.please_contact_support_with_code, "4455673")

                            }

                            1 -> {

                                // The user id comes from AccountUtil.getSharedUserId() rather than
                                // the reply. The balance is stored as a Double's text, for example
                                // 12.5 becomes "12.5".
                                AccountUtil.getInstance().saveLoginUser(requireContext(), email, token, AccountUtil.getSharedUserId(), nick, isPappa, 1)
                                AccountUtil.getInstance().saveString(requireContext(), "balance", balance.toString())

                                getLaunchScreen()?.handleResponse("createDummyAccount", "loginPassed", 0, "")

                            }

                            2 -> {
                                val cachedToken = AccountUtil.getInstance().getCachedToken()
                                AccountUtil.getInstance().saveLoginUser(requireContext(), email, cachedToken, AccountUtil.getSharedUserId(), nick, isPappa, 1)
                                AccountUtil.getInstance().saveString(requireContext(), "balance", balance.toString())

                                getLaunchScreen()?.handleResponse("createDummyAccount", "loginPassed", 0, "")

                            }

                        }


                    } else {
                        // Any other action under a "1" code only marks the hosting activity's
                        // intent with loginStatus "2".
                        activity!!.intent.putExtra("loginStatus", "2");


                    }

                } else if (code.startsWith("-84")) {
                    val data = bundle.getString("data")

                    val reply = JSONTokener(data).nextValue() as JSONObject
                    val token = reply.getString("token")
                    val userId = reply.getString("userId")
                    val nick = reply.optString("nick", "")
                    val balance = reply.getString("balance")
                    // Unlike the "1" path, a missing isPappa falls back to
                    // AccountUtil.getPappaFlag() instead of 0, and no Toast is shown.
                    val isPappa = reply.optInt("isPappa", AccountUtil.getPappaFlag())
                    AccountUtil.getInstance().saveLoginUser(context, getEmailAddress(), token, userId, nick, isPappa, 1)
                    // Saving the balance is tried a second time if the first attempt fails
                    try {
                        AccountUtil.getInstance().saveString(context!!, "balance", balance)
                    } catch (e: Exception) {
                        try {
                            AccountUtil.getInstance().saveString(context!!, "balance", balance)
                        } catch (e: Exception) {
                        }
                    }
                    getLaunchScreen()?.handleResponse("createDummyAccount", "loginPassed", 0, "");
                } else {

                    // Used for every code that starts with neither "1" nor "-84". Errors from the
                    // view lookups or the animation are printed and then ignored.
                    try {
                        dialogView!!.findViewById<TextView>(R.id.tvInfoLabel).text = resources.getString(R.string.wrong_credentials)
                        val animation1 = AnimationUtils.loadAnimation(activity, R.anim.buttonshake)
                        dialogView!!.findViewById<ConstraintLayout>(R.id.clLoginButton).startAnimation(animation1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }



                }

            }
        }

        // The visible content comes from the dialog built in onCreateDialog. This override exists
        // only to set up yesText and the handler first.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved here and super is not called.
    }


    /**
     * Runs on every destroy, including after a successful login, as long as the launch screen
     * exists and is not destroyed.
     */
    override fun onDestroy() {

        if (getLaunchScreen() != null) {
            try {
                if (!getLaunchScreen()!!.isDestroyed()) {
                    // The stored user id is converted with toInt, for example "42" becomes 42. A
                    // non-numeric id throws, the catch prints it, and no report is sent.
                    AccountUtil.getInstance().getUserId().toInt().let { getLaunchScreen()?.handleResponse("createDummyAccount", "loginRequiredGmail", it, getEmailAddress()) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        super.onDestroy()

    }

    override fun onDestroyView() {

        super.onDestroyView()

    }
}
