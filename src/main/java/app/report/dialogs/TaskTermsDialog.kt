/*
 * Shows a dialog that lists nine terms-and-conditions strings from resources, each on its own
 * line, with a close button that dismisses it. The strings are wrapped in a small HTML template
 * and converted to styled text for one TextView.
 */
package app.report.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.ixmemex.coinbit.R

import java.text.NumberFormat

class TaskTermsDialog : DialogFragment() {

    private val TAG = "CM_NewTaskTermsDialog"
    private val defaultCount = 0
    private val integerFormat = NumberFormat.getIntegerInstance()

    private fun onCloseClicked() {
        dismiss()
    }

    /**
     * Throws if there is no host activity, since the AlertDialog builder needs one.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity
        return if (activity != null) {
            val builder = AlertDialog.Builder(activity)

            val inflater = requireActivity().layoutInflater
            val termsView = inflater.inflate(R.layout.fragment_task_terms, null)

            // Each condition is prefixed with the same size-5 font symbol and a non-breaking
            // space, and the conditions are separated by br tags. On API 24 and later, the
            // flag-taking fromHtml with compact mode is used.
            termsView.findViewById<TextView>(R.id.tvTerms).text = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml("""<font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_1)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_2)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_3)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_4)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_5)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_6)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_7)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_8)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_9)} """,android.text.Html.FROM_HTML_MODE_COMPACT)
            } else {
                // Older releases only have the single-argument fromHtml, which is given the same
                // markup.
                android.text.Html.fromHtml("""<font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_1)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_2)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_3)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_4)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_5)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_6)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_7)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_8)}<br><font size="5">&#10003;</font>&nbsp;${resources.getString(R.string.terms_condition_9)} """)
            }

            // The close area is the only control, and it dismisses the fragment.
            termsView.findViewById<ConstraintLayout>(R.id.clCloseButton).setOnClickListener { onCloseClicked() }

            builder.setView(termsView)
            builder.create()
        } else {
            throw IllegalStateException("Activity cannot be null")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
