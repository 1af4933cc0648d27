/*
 * Shows a login dialog that takes an email and password, sends a "loginWithId" request through
 * CallApiTask and reacts to the coded reply on the main thread. onCreateView loads the label
 * strings and builds the reply handler. onCreateDialog inflates the form and wires the button, and
 * attemptLogin checks the fields and starts the request with that handler. The handler saves the
 * session through AccountUtil and closes, asks the user to confirm before replacing a balance, or
 * looks up the user's server node and retries there. Closing the dialog also closes parentDialog,
 * and destroying it without a cached token tells launchActivity that login is still required.
 */
package login

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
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
import app.account.OfferUtil
import app.ui.BaseFragment
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.launchsimple.LaunchActivitySimple
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONObject
import org.json.JSONTokener

class NewAidFragment() : DialogFragment() {
    /**
     * The inflated login form, set in onCreateDialog and read by both the click listener and the
     * reply handler.
     */
    private var rootView: View? = null
    /**
     * Built in onCreateView and passed to every CallApiTask call, so replies arrive in
     * handleMessage on the main looper.
     */
    private var handler: Handler? = null
    /**
     * Email of the last request that passed the blank checks; it is saved with the session when a
     * later reply succeeds.
     */
    private var email: String? = null
    private var balanceWarning1: String? = null
    private var balanceWarning2: String? = null
    private var balanceConvertWarning3: String? = null
    private var balanceConvertWarning4: String? = null
    private var closeLabel: String? = null
    private var shibLabel : String? = null
    private var pappaLabel : String? = null
    private var yesLabel : String? = null
    /**
     * Set by the caller and told "loginPassed" or "loginRequired" through getResponse.
     */
    var launchActivity: LaunchActivitySimple? = null
    /**
     * When true, a -84 reply logs in at once instead of showing a balance warning.
     */
    var existingAccount = false
    /**
     * Refreshed after each successful login.
     */
    var creatorFragment: BaseFragment? = null
    /**
     * Dismissed together with this dialog in onDismiss.
     */
    var parentDialog: DialogFragment? = null
    /**
     * Taken from a getNode or login reply; an empty string means no node, and only a non-empty
     * value is saved.
     */
    private var serverNode: String? = null
    private var usernameField: EditText? = null
    private var passwordField: EditText? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder?
        val dialog: AlertDialog?

        builder = activity?.let { AlertDialog.Builder(it) }
        // The builder is null when there is no activity, which leaves dialog null and reaches the
        // exception below.
        dialog = builder?.let {
            val inflater = requireActivity().layoutInflater
            rootView = inflater.inflate(R.layout.fragment_accountlogin, null)
            usernameField = rootView!!.findViewById(R.id.tvUsernameValue)
            passwordField = rootView!!.findViewById(R.id.tvPasswordValue)
            // For an existing account typing starts in the password field. The -84 reply then
            // logs in without asking for confirmation.
            if (existingAccount){
                rootView!!.findViewById<TextView>(R.id.tvToolbarText).text = context?.resources?.getString(R.string.login_account_initial)
                passwordField?.requestFocus()
            }
            val clLogin = rootView!!.findViewById<ConstraintLayout>(R.id.clLoginButton)
            clLogin.setOnClickListener{
                // The button text doubles as a mode: after some -84 replies it reads closeLabel,
                // and a click then only closes the dialog instead of sending another request.
                if (rootView!!.findViewById<TextView>(R.id.tvLoginText).text == closeLabel){
                    dismiss()
                }else{
                    val username = usernameField?.text.toString()
                    val password = passwordField?.text.toString()
                    attemptLogin(clLogin, username, password)
                }
            }

            // The forgotten-password link is always hidden in this dialog.
            rootView!!.findViewById<TextView>(R.id.tvForgetPassText).visibility = View.GONE


            it.setView(rootView)

            it.create()
        }

        // Reached only when activity was null, so no builder could be made.
        if (dialog ==null) throw IllegalStateException("Activity cannot be null")

        return dialog
    }

    /**
     * A blank email is reported before a blank password, so only one message shows; either case
     * shakes the button and sends no request.
     */
    fun attemptLogin(layout: ConstraintLayout, email: String, pass: String){
        //ATTEMPTS TO LOGIN USER
        rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text = ""
        if (email == ""){
            rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text = resources.getString(R.string.email_cannot_be_blank)
            val animation = AnimationUtils.loadAnimation(activity, R.anim.buttonshake)
            layout.startAnimation(animation)
        }else if (pass == ""){
            rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text = resources.getString(R.string.password_cannot_be_blank)
            val animation = AnimationUtils.loadAnimation(activity, R.anim.buttonshake)
            layout.startAnimation(animation)
        }else {
            this.email = email
            // The locally stored userId is sent with the credentials.
            val userId = AccountUtil.getInstance().readString(requireContext(), "userId")
            CallApiTask.start(TAG, handler, "loginWithId", email, pass, userId)
        }
    }

    /**
     * Used as the Crashlytics log line and as the tag of every API request.
     */
    private var TAG = "CM_LoginDialogFragment"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FirebaseCrashlytics.getInstance().log(TAG)

        // Default kept if both lookups below throw; it must equal the button text for the -84
        // confirmation check to match.
        yesLabel = "Yes"
        try {
            yesLabel = requireActivity().getText(R.string.yes).toString()
        }catch (e:Exception){
            try {
                yesLabel = this.context?.getString(R.string.yes).toString()
            }catch (e:Exception){}
        }

        // Read once here so the handler can build messages and set or compare the button text
        // without looking them up again.
        balanceWarning1 = resources.getString(R.string.user_login_delete_balance_1)
        balanceWarning2 = resources.getString(R.string.user_login_delete_balance_2)
        balanceConvertWarning3 = resources.getString(R.string.user_login_delete_balance_3_convert)
        balanceConvertWarning4 = resources.getString(R.string.user_login_delete_balance_4_convert)
        closeLabel = resources.getString(R.string.close)
        shibLabel = resources.getString(R.string.shib)
        pappaLabel = resources.getString(R.string.pappa)

        handler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                // A reply that arrives after the dialog was closed is dropped: the fragment has no
                // context or resources then.
                if (!isAdded) return
                val data = message.data
                val code = data.getString("code")
                val action = data.getString("action")
                when {
                    // A code starting with "1" is success; "-84" and "3" are matched by substring.
                    code.startsWith("1") -> {
                        when {
                            // The server could not serve this user, sent a node, and now the same
                            // login is sent to that node with the same handler.
                            action == "getNode" -> {
                                //We have the server node for this user, try again
                                val dataJson = JSONTokener(data.getString("data")).nextValue() as JSONObject
                                serverNode = dataJson.optString("node", "")
                                val userId = AccountUtil.getInstance().readString(this@NewAidFragment.context!!, "userId")
                                // The retry reads the fields' current contents, not the values
                                // attemptLogin was given.
                                CallApiTask.startWithServer(serverNode, TAG, this,"loginWithId", usernameField?.text.toString(), passwordField?.text.toString(), userId)
                            }
                            action == "loginWithId" -> { //Regular login
                                val dataJson = JSONTokener(data.getString("data")).nextValue() as JSONObject
                                val token = dataJson.getString("token")
                                val userId = dataJson.getString("userId")
                                val nick = dataJson.optString("nick", "")
                                Toast.makeText(context, resources.getString(R.string.login_successful), Toast.LENGTH_SHORT).show()
                                // A reply without isPappa counts as 0.
                                val isPappa = dataJson.optInt("isPappa", 0)
                                AccountUtil.getInstance().saveLoginUser(this@NewAidFragment.context, email, token, userId, nick, isPappa, 1)
                                serverNode = dataJson.optString("node", "")
                                // An empty node keeps whatever node was saved before.
                                if(serverNode != "") {
                                    AccountUtil.getInstance().saveServerNode(this@NewAidFragment.context!!, serverNode!!)
                                }
                                dismiss()
                                creatorFragment?.refreshView()
                            }
                            else -> {
                                // A success for any other action only marks the activity's intent
                                // with loginStatus "2"; the dialog stays open.
                                activity!!.intent.putExtra("loginStatus", "2")
                            }
                        }
                    }
                    code.contains("-84") -> {
                        val loginButton = rootView!!.findViewById<TextView>(R.id.tvLoginText)
                        // Example: the first -84 reply sets the button to yesLabel; the user
                        // clicks again, attemptLogin resends, the server again answers -84, and
                        // this comparison is now true, so the session and balance are saved.
                        val confirmLoginText = loginButton.text == yesLabel
                        if (confirmLoginText || existingAccount){
                            // User clicked login
                            val dataJson = JSONTokener(data.getString("data")).nextValue() as JSONObject
                            val token = dataJson.getString("token")
                            val userId = dataJson.getString("userId")
                            val nick = dataJson.optString("nick", "")
                            val balance = dataJson.getString("balance")
                            val isPappa = dataJson.optInt("isPappa", 0)
                            // If saving the login throws, the balance is still stored on its own.
                            try {
                                AccountUtil.getInstance().saveLoginUser(this@NewAidFragment.context, email, token, userId, nick, isPappa, 1)
                                AccountUtil.getInstance().saveString(this@NewAidFragment.context!!, "balance", balance)
                            }catch (e:Exception){
                                try {
                                    AccountUtil.getInstance().saveString(this@NewAidFragment.context!!, "balance", balance)
                                }catch (e:Exception){}
                            }
                            serverNode = dataJson.optString("node", "")
                            if(serverNode != "") {
                                AccountUtil.getInstance().saveServerNode(this@NewAidFragment.context!!, serverNode!!)
                            }
                            creatorFragment?.refreshView()
                            dismiss()

                            // Sent after dismiss, so the caller learns the login passed once the
                            // dialog is closing.
                            launchActivity?.getResponse("createDummyAccount", "loginPassed")


                        }else {
                            val dataJson = JSONTokener(data.getString("data")).nextValue() as JSONObject
                            val balance = dataJson.getString("balance")
                            // The balance must parse as a Double, or this throws before any
                            // message is shown.
                            val formattedBalance = OfferUtil.getInstance().formatAmount(balance.toDouble())
                            val infoLabelView = rootView!!.findViewById<TextView>(R.id.tvInfoLabel)
                            val isPappa = dataJson.optInt("isPappa", 0)

                            // The local isPappa() flag and the reply's flag pick one of four
                            // cases: true/0 gives warning 3 with Close, false/0 gives the balance
                            // with shibLabel and Yes, true/1 gives the balance with pappaLabel and
                            // Yes, false/1 gives warning 4 with Close.
                            if (AccountUtil.getInstance().isPappa() && isPappa == 0) {
                                infoLabelView.text = balanceConvertWarning3
                                loginButton.text = closeLabel
                            }
                            if (!AccountUtil.getInstance().isPappa() && isPappa == 0){
                                infoLabelView.text =  balanceWarning1 + " " + formattedBalance + " " + shibLabel + " " + balanceWarning2
                                loginButton.text = yesLabel
                            }else if (AccountUtil.getInstance().isPappa() && isPappa == 1){
                                infoLabelView.text =  balanceWarning1 + " " + formattedBalance + " " + pappaLabel + " " + balanceWarning2
                                loginButton.text = yesLabel
                            }else if (!AccountUtil.getInstance().isPappa() && isPappa == 1){
                                infoLabelView.text = balanceConvertWarning4
                                loginButton.text = closeLabel
                            }

                        }
                    }
                    // Checked only after the "1" and "-84" cases, so codes such as "30" or "-3"
                    // land here; the username goes as the last argument of the node lookup.
                    code.contains("3") -> { //Ask for this user's server node
                        CallApiTask.start(TAG, this, "getNode", "", "", usernameField?.text.toString())
                    }

                    else -> {
                        // Any other code is shown as wrong credentials with a shake; a failure in
                        // drawing this is printed and ignored.
                        try {
                            rootView!!.findViewById<TextView>(R.id.tvInfoLabel).text = resources.getString(R.string.wrong_credentials)
                            val clLogin = rootView!!.findViewById<ConstraintLayout>(R.id.clLoginButton)
                            val animation = AnimationUtils.loadAnimation(activity, R.anim.buttonshake)
                            clLogin.startAnimation(animation)
                        }catch (e:Exception){
                            e.printStackTrace()
                        }

                    }
                }
            }
        }
        // The visible content is the view set on the dialog in onCreateDialog; this method only
        // prepares labels and the handler.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        // No cached token means no login finished while the dialog was open.
        if (AccountUtil.getInstance().cachedToken == ""){
            val userId = AccountUtil.getInstance().getUserId()
            // The stored userId is converted with toInt, so it must be numeric here.
            launchActivity?.getResponse("createDummyAccount", "loginRequired", userId.toInt(), "")
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        try {
            // Closing the dialog also closes the dialog that opened it; an error from that is
            // printed and ignored.
            parentDialog?.dismiss()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }
}
