/*
 * Maps the spinner's chosen position to an action on the given NewTaskDialog.
 */
package app.report.dialogs

import android.view.View
import android.widget.AdapterView

/**
 * The task settings spinner: item 1 discards the task, item 2 opens the report dialog.
 */
class SettingsSelectionListener(private val dialog: NewTaskDialog) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0, and any position other than 1 or 2, does nothing, so selecting the first
        // item has no effect.
        when (position) {
            1 -> dialog.discardTask()
            2 -> dialog.showReportDialog()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
