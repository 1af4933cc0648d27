/*
 * Builds a plain OK dialog from string resources; onDismiss runs however the dialog closes, by the
 * button or by cancelling, and refreshes the fragment given to setCreatorFragment.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.ui.BaseFragment
import com.ixmemex.coinbit.R

/**
 * Shown when the account cannot be reached (no network or no account yet). Closing it asks the
 * screen that opened it, if any, to refresh.
 */
class AccountSetupDialog : DialogFragment() {
    private var creatorFragment: BaseFragment? = null

    fun setCreatorFragment(fragment: BaseFragment?) {
        creatorFragment = fragment
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.account_setup_title)
            .setMessage(R.string.account_setup_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // isAdded skips the refresh once that fragment has left its host; a null fragment skips it
        // as well.
        if (creatorFragment?.isAdded == true) creatorFragment?.refreshView()
    }
}
