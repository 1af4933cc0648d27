/*
 * Shows non-cancelable "update available" prompts, with one entry point for an activity and one
 * for a fragment. Both build an AlertDialog from string resources, use a padded TextInputLayout as
 * its view, and send the positive button to the app's Play Store listing through an ACTION_VIEW
 * intent. The activity variant finishes the activity on either button, so the activity never
 * continues past the prompt. The fragment variant only closes the dialog on "skip", which leaves
 * the fragment usable. AlertDialog closes itself after any button click.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.ixmemex.coinbit.R
import com.google.android.material.textfield.TextInputLayout

class UpdateDialog {
    //opens google play store here from inside fragment
    private fun openStoreFromFragment(fragment: Fragment, dialogInterface: DialogInterface, int: Int) {

        // The package id is fixed here rather than read from the context, so every caller opens
        // the same listing.
        val appPackageName = "com.ixmemex.coinbit"
        val i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
        )
        // resolveActivity returns null when no installed app can view the URL. In that case
        // nothing starts, and the click only closes the dialog.
        if (i.resolveActivity(fragment.requireActivity().packageManager) != null) {
            fragment.requireContext().startActivity(i)
        }
    }

    //cancel Dialog from inside a fragment
    private fun cancelDialog(dialogInterface: DialogInterface, int: Int) {
        dialogInterface.cancel()
    }

    //opens google play store here from inside activity
    private fun openStoreAndFinish(activity: Activity, dialogInterface: DialogInterface, int: Int) {
        val appPackageName = "com.ixmemex.coinbit"
        val i = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
        )
        if (i.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(i)
        }
        // The dialog is closed before the activity finishes, so no dialog window is left showing
        // on a finishing activity.
        dialogInterface.cancel()

        activity.finish()
    }


    //cancel Dialog from inside a activity and finish it
    private fun finishActivity(activity: Activity,dialogInterface: DialogInterface, int: Int) {
        // Declining also ends the activity, so both buttons of the activity dialog leave it.
        dialogInterface.cancel()
        activity.finish()
    }

    fun showActivityUpdateDialog(activity: Activity) {
        // Serves only as an empty container. The generic16dp padding goes on the left and right,
        // and the top and bottom stay zero.
        val textlayout = TextInputLayout(activity)
         textlayout.setPadding(
            activity.resources.getDimensionPixelOffset(R.dimen.generic16dp), 0,
            activity.resources.getDimensionPixelOffset(R.dimen.generic16dp), 0)


        val updateDialog = AlertDialog.Builder(activity)
            .setTitle(
                activity.resources.getString(R.string.update_time)
            )
            .setView(textlayout)
            .setMessage(
                activity.resources.getString(R.string.update_before_redeem)
            )

            .setPositiveButton(
                activity.resources.getString(R.string.update_now)
            ) { dialogInterface, i ->
                openStoreAndFinish(activity, dialogInterface, i)
            }

            .setNegativeButton(
                activity.resources.getString(R.string.not_now)
            ) { dialogInterface, i ->
                finishActivity(activity,dialogInterface, i)
            }.create()

        // setCancelable(false) blocks the back key and outside taps, so only the two buttons can
        // close it.
        updateDialog.setCancelable(false)
        updateDialog.show()

    }

    fun showFragmentUpdateDialog(fragment: Fragment) {
        // requireContext and requireActivity throw IllegalStateException when the fragment is
        // detached, so call this only while the fragment is attached.
        val textlayout = TextInputLayout(fragment.requireContext())
        textlayout.setPadding(
            fragment.requireActivity().resources.getDimensionPixelOffset(R.dimen.generic16dp), 0,
            fragment.requireActivity().resources.getDimensionPixelOffset(R.dimen.generic16dp), 0)


        val updateDialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle(
                fragment.resources.getString(R.string.update_time)
            )
            .setView(textlayout)
            .setMessage(
                fragment.resources.getString(R.string.there_is_new_version_on_store)
            )

            .setPositiveButton(
                fragment.resources.getString(R.string.update_now)
            ) { dialogInterface, i ->
                openStoreFromFragment(fragment, dialogInterface, i)
            }

            .setNegativeButton(
                fragment.resources.getString(R.string.skip)
            ) { dialogInterface, i ->
                cancelDialog(dialogInterface, i)
            }.create()

        // Same non-cancelable rule as the activity dialog.
        updateDialog.setCancelable(false)
        updateDialog.show()

    }

}
