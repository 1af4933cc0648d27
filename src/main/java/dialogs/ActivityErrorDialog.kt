/*
 * Needs no arguments or setup and, unlike AccountSetupDialog, whose title it shares, does nothing
 * when it closes.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R

/** Tells the user that the account could not be set up and to try again later. */
class ActivityErrorDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.account_setup_title)
            .setMessage(R.string.problem_try_again_later)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
