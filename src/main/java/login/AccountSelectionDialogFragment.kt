/*
 * Shows an account dialog with one of two layouts: when a non-VIP user is logged in, their
 * username and a logout button; otherwise the choices to log in or create an account, plus a
 * Google sign-in button when AccountUtil.instance.googleLoginTime is nonzero. A Google sign-in
 * click builds the sign-in options, and the result comes back through signInLauncher to
 * handleSignInResult. That method sends the account's email, name and server auth code to
 * CallApiTask, which replies through the shared handler field. handleMessage then saves the login
 * and dismisses the dialog, or opens a UserExistsDialog to merge accounts. On every dismissal the
 * creator fragment, if one was set, is refreshed.
 */
package login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.ixmemex.coinbit.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.shobhitpuri.custombuttons.GoogleSignInButton

import app.account.AccountUtil
import app.account.CallApiTask
import app.account.OfferUtil
import views.ViewIds
import app.referral.UserExistsDialog
import app.ui.BaseFragment
import app.ui.DashboardView

import org.json.JSONObject
import org.json.JSONTokener

class AccountSelectionDialogFragment : DialogFragment() {

    /**
     * Logged to Crashlytics each time the dialog is created.
     */
    private val tag = "CM_AccountSelectionDialogFragment"

    private val RC_SIGN_IN = 0
    /**
     * Set through setCreatorFragment; onDismiss casts it to DashboardView, so it must be one or
     * dismissal throws ClassCastException.
     */
    private var creatorFragment: BaseFragment? = null

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * fragment is created; each returned result is forwarded to handleSignInResult.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        // There are no request codes
        handleSignInResult(this, result)
    }

    //an internal handler to handle messages from the calltasks

    private var handler: Handler? = null

    private fun initMessageHandler(view: View) {
        // Bound to the main looper so that replies from CallApiTask run on the UI thread, where
        // dismiss() and showing dialogs are allowed. A login is saved through the view's context,
        // which outlives this fragment when the dialog is closed before the reply.
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val data = msg.data
                var res: Int
                var token: String
                var curCode: String? = data.getString("code")
                var curAction: String?  = data.getString("action")
                // Only codes starting with "1" count as success, so "100" is handled and "200" is
                // dropped without any message to the user; a reply with no code throws on the !!
                // here.
                if (curCode!!.startsWith("1")) {
                    when (curAction) {
                        "loginWithGoogle" -> {
                            // The reply payload must be a JSON object, or this cast throws.
                            val resultJ = JSONTokener(data.getString("data")).nextValue() as JSONObject
                            token = resultJ.optString("token", "")
                            // The default -9 matches no branch below, so a reply without "res"
                            // leaves the dialog open and saves nothing.
                            res = resultJ.optInt("res", -9)
                            var email = resultJ.optString("e","")
                            var displayName = resultJ.optString("d","")
                            val isPappa = resultJ.optInt("isPappa", 0)
                            val balance = resultJ.optDouble("b", 0.0)

                            // Result 1 stores the token from the reply, result 2 keeps the token
                            // cached before sign-in, and result 3 offers a merge instead of
                            // saving; any other value does nothing.
                            when (res) {
                                2 -> {
                                    token = AccountUtil.instance.cachedToken
                                    AccountUtil.instance.saveLoginUser(view.context, email, token, AccountUtil.sharedUserId, displayName, isPappa, 1);
                                    // The balance is stored as the Double's text, e.g. 12.5
                                    // becomes "12.5".
                                    AccountUtil.instance.saveString(view.context, "balance", balance.toString())
                                    dismiss()

                                }
                                3 -> {
                                    // Once this dialog is closed there is nothing to offer the
                                    // merge from.
                                    if (!isAdded) return
                                    //Construct the dialog and set its data...
                                    var newMergingDialog =  UserExistsDialog()
                                    newMergingDialog.setParentDialog(this@AccountSelectionDialogFragment)
                                    // The merge dialog gets the whole raw reply JSON, not only the
                                    // fields read above.
                                    newMergingDialog.setUserJson(data.getString("data")!!)
                                    newMergingDialog.setAmount(OfferUtil.instance.formatAmount(balance))
                                    // Shown through the fragment manager this dialog belongs to,
                                    // whereas the login and create-account dialogs are shown
                                    // through childFragmentManager.
                                    newMergingDialog.show(requireFragmentManager(), "New Aid")
                                }

                                1 -> {
                                    //Persist the account data we have received and close the dialog
                                    AccountUtil.instance.saveLoginUser(view.context, email, token, AccountUtil.sharedUserId, displayName, isPappa, 1);
                                    AccountUtil.instance.saveString(view.context, "balance", balance.toString())
                                    dismiss()
                                }

                            }

                        }
                    }
                }

            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        FirebaseCrashlytics.getInstance().log(tag)
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            var inflater = requireActivity().layoutInflater
            // A logged-in VIP user still gets the login layout, so they can sign in again.
            if (AccountUtil.instance.isLoggedIn(it.applicationContext) && !AccountUtil.instance.isVipUser(it.applicationContext)){//In case we are also a VIP user, we better show the login option
                val view = inflater.inflate(R.layout.fragment_accountlogged, null)
                val tvUsername = view.findViewById<EditText>(R.id.tvUsernameValue)
                tvUsername.setText(AccountUtil.instance.readUsername(it.applicationContext))

                // Clearing the login and dismissing also triggers onDismiss, which refreshes the
                // creator fragment.
                view.findViewById<ConstraintLayout>(R.id.clLogoutButton).setOnClickListener { view: View? ->
                    AccountUtil.instance.clearLogin(context)
                    dismiss()
                }
                builder.setView(view)
            }else{
                val view = inflater.inflate(R.layout.fragment_accountselection, null)
                view.findViewById<TextView>(R.id.tvLoginValue).setText(resources.getString(R.string.login_to_account))

                view.findViewById<TextView>(R.id.tvCreateAccountValue).setText(resources.getString(R.string.create_new_account))

                view.findViewById<ConstraintLayout>(R.id.clLogin).setOnClickListener { view : View? -> onLoginClick( this, view)  }

                view.findViewById<ConstraintLayout>(R.id.clCreateAccount).setOnClickListener { view: View? -> onCreateAccountClick(this, view) }

                // Must run before any Google sign-in click, because handleSignInResult passes this
                // handler to CallApiTask for the reply.
                initMessageHandler(view)

                // Offer the Google sign-in only when googleLoginTime is set
                if (AccountUtil.instance.googleLoginTime == 0) {
                    view.findViewById<GoogleSignInButton>(ViewIds.googleSignInButton).visibility = View.GONE
                    view.findViewById<TextView>(ViewIds.googleSignInLabel).visibility = View.GONE
                    view.findViewById<LinearLayout>(ViewIds.googleSignInContainer).visibility = View.GONE
                }else{
                    view.findViewById<GoogleSignInButton>(ViewIds.googleSignInButton).visibility = View.VISIBLE
                    view.findViewById<TextView>(ViewIds.googleSignInLabel).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(ViewIds.googleSignInContainer).visibility = View.VISIBLE
                    view.findViewById<GoogleSignInButton>(ViewIds.googleSignInButton).setOnClickListener { view: View? -> onGoogleSignInClick(this, view) }

                }

                builder.setView(view)
            }


            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }


    private fun onLoginClick(sourceFragment: AccountSelectionDialogFragment, view: View?) {

        // The new fragment is given this dialog as parentDialog so it can refer back to it.
        val newAidFragment =  NewAidFragment()
        newAidFragment.parentDialog = sourceFragment
        newAidFragment.show(sourceFragment.childFragmentManager, "New Aid")
    }

    private fun onCreateAccountClick(sourceFragment: AccountSelectionDialogFragment, view: View?){

        // Receives this dialog through setParentDialog and is shown as a child of it.
        val newAccountFragment =  AccountCreateDialogFragment()

        newAccountFragment.setParentDialog(sourceFragment)
        newAccountFragment.show(sourceFragment.childFragmentManager, "New Dialog")

    }

    private fun onGoogleSignInClick(sourceFragment: AccountSelectionDialogFragment, view: View?){

        val scope = Scope("https://www.googleapis.com/auth/userinfo.email")
        // Asks for the email, the userinfo.email scope and a server auth code; passing true forces
        // a code that can be exchanged for a refresh token, and that code is sent to the server in
        // handleSignInResult.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(scope)
            .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)// server client id to obtain a server auth code
            .build()

        var signInClient = GoogleSignIn.getClient(
            sourceFragment.requireActivity(),
            gso) // get the client from the google sign in
        var signInIntent = signInClient.signInIntent


        // The result returns asynchronously through the signInLauncher callback rather than to
        // this method.
        sourceFragment.signInLauncher.launch(signInIntent)

    }


    private fun handleSignInResult(sourceFragment: AccountSelectionDialogFragment, result: ActivityResult) {
        var tag = sourceFragment.tag
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (result.resultCode == Activity.RESULT_OK) {
            // The Task returned from this call is always completed, no need to attach a listener.
            val intent = result.data
            // The returned task is already complete, so getResult below can read it without
            // waiting.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                // Throws ApiException on failure. The catch shows an error toast and leaves the
                // dialog open.
                val account = task.getResult(ApiException::class.java)

                // The cached token goes with the Google account details; the action name
                // "loginWithGoogle" is the one handleMessage matches on.
                val userToken =  AccountUtil.instance.cachedToken
                // Request the account details that belong to this Google login
                CallApiTask.start(
                    tag, handler, "loginWithGoogle", userToken,
                    account.email, account.displayName, account.serverAuthCode)
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                Toast.makeText(sourceFragment.requireContext(), sourceFragment.getString(R.string.error_occured), Toast.LENGTH_LONG).show()
            }
        }
        else if(result.resultCode == Activity.RESULT_CANCELED){
            // On cancellation the result is read but nothing is saved or shown, and the dialog
            // stays open for another attempt.
            val intent = result.data
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(intent)
            try {
                intent?.extras?.keySet()
                task.getResult(ApiException::class.java)

            }catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                val statusCode = e.statusCode
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



    /**
     * Runs on every dismissal, including the logout button and the successful login branches of
     * handleMessage.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (creatorFragment != null) {
            (creatorFragment as DashboardView).refreshView()
        }
    }

    /**
     * Has to be called before the dialog is dismissed for the refresh to happen; the value must be
     * a DashboardView.
     */
    fun setCreatorFragment(c: BaseFragment){
        creatorFragment = c
    }

}
