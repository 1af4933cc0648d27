/*
 * Shows a single help message about the Twitter account name, closed by its OK button.
 */
package app.help

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ixmemex.coinbit.R

/**
 * Tells where to find the Twitter account name that the task completion asks for.
 */
class TwitterHelpDialog : DialogFragment() {
    /**
     * Building the dialog in onCreateDialog lets the DialogFragment rebuild it after a
     * configuration change.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext()).setMessage(R.string.h7_twitter_help)
            .setPositiveButton(android.R.string.ok, null).create()
    }
}
