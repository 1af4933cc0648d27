/*
 * Gives dashboard fragments a shared activity-result launcher whose callback reads the returned
 * data as a Google Sign-In result and only logs what it finds. Subclasses supply the DashboardView
 * methods. On RESULT_OK the callback logs the account's identity, whether tokens exist and its
 * scopes. On RESULT_CANCELED it logs the keys of the returned extras and still tries to read an
 * account. Every read failure ends in a catch that logs the ApiException status code.
 */
package app.ui

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import androidx.activity.result.contract.ActivityResultContracts
import notifications.RewardNotificationService

abstract class BaseFragment : Fragment(), DashboardView {

    /**
     * This is an instance property, and every Log call in the callback below uses it as its tag.
     */
    val TAG = "CM_BaseFragment"

    /**
     * Starts as null, so any caller must check for null before using it.
     */
    var rewardNotificationService: RewardNotificationService? = null

    /**
     * Registered in a field initializer because AndroidX only allows registerForActivityResult
     * before the fragment is created. Callers start an activity through this launcher, and the
     * lambda runs once when that activity returns.
     */
    var resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            Log.d(TAG, "pageToVisit result returned: ${result.resultCode}")
            // Only RESULT_OK (-1) and RESULT_CANCELED (0) get further handling. Any other code is
            // only logged by the line above.
            if (result.resultCode == RESULT_OK) {
                val intent = result.data
                Log.d(TAG, "pageToVisit result is : $intent")
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(intent)
                try {
                    // getResult rethrows a failed task as ApiException, so the catch below
                    // receives sign-in failures with their status code.
                    val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                    Log.d(TAG, "pageToVisit account now is: ${account.email} diplayName: ${account.displayName}")
                    // Logs only whether the auth code and ID token are present, never their
                    // values.
                    Log.d(TAG, "serverAuthCode present: ${account.serverAuthCode != null}")
                    Log.d(TAG, " id token present:${account.idToken != null}")
                    Log.d(TAG, "pageToVisit account now id: ${account.id} requestedScopes:${account.requestedScopes} extraScropes:${account.requestedScopes} grantedScopes: ${account.grantedScopes}")

                    // Only the URI of each requested scope is logged. The granted scopes appear
                    // only in the summary line above.
                    val scopeIterator = account.requestedScopes.iterator()
                    for (scope in scopeIterator) {
                        Log.d(TAG, "scope : ${scope.scopeUri}")

                    }
                } catch (e: ApiException) {
                    Log.d(TAG, "pageToVisit signInResult:failed code=${e.statusCode}")
                    Log.d(TAG, "pageToVisit signInResult:failed code=$e")

                }
            } else if (result.resultCode == RESULT_CANCELED) {
                // On cancel the data intent may be null, so its extras are read only behind the
                // null checks below.
                val intent = result.data
                Log.d(TAG, "pageToVisit result received is : $intent")
                val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(intent)
                try {
                    if (intent != null) {
                        val bundle = intent.extras
                        val keySet = bundle?.keySet()

                        /**** get all parmaters from bundle in intent *******/
                        if (keySet != null) {
                            for (key in keySet) {
                                Log.d(TAG, "pageToVisit key is: $key")
                            }
                        }
                    }

                    // The account is read even after a cancel, and a failed task ends in the catch
                    // below.
                    val account: GoogleSignInAccount = task.getResult(ApiException::class.java)
                    Log.d(TAG, "pageToVisit account is: ${account.email} diplayName: ${account.displayName}")
                    Log.d(TAG, "pageToVisit account photo url is: ${account.photoUrl}")
                } catch (e: ApiException) {
                    Log.d(TAG, "pageToVisit signInResult:failed code=${e.statusCode}")
                    Log.d(TAG, "pageToVisit signInResult:failed code=${e.statusCode}")
                    Log.d(TAG, "pageToVisit signInResult:failed code=$e")

                }


            }
        }

    /**
     * Only delegates to super. The launcher's lifecycle owner unregisters it, so nothing is
     * released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Does nothing by default, and subclasses override it to act on a deep-linked task id.
     */
    open fun deepLinkTask(taskId: String) {}

}
