/*
 * Each row's checkbox both shows and sets the stored clientId, so the dialog acts as a
 * single-choice list.
 */
package com.ixmemex.coinbit.features.history.filter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import app.account.AccountUtil
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.history.HistoryFragment

/**
 * List adapter for the history filter dialog. Rows 0 to 4 store "all", "videos", "tasks",
 * "system" or "referrals" as the clientId that HistoryFragment.loadHistory maps to a record type,
 * then reload the history and close the dialog.
 */
class FilterAdapter(context: Context, private val fragment: HistoryFragment, private val dialog: AlertDialog,
                    private val itemList: ArrayList<FilterOption>) : ArrayAdapter<FilterOption>(context, 0, itemList) {
    private val filters = arrayOf("all", "videos", "tasks", "system", "referrals")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val listItem = convertView ?: LayoutInflater.from(context).inflate(R.layout.sort_list_view_item, parent, false)
        // The filter is picked by the item's index, not its row position; index 2 gives "tasks",
        // and an index outside 0 to 4 throws.
        val filter = filters[itemList[position].index]
        val checkBox = listItem.findViewById<CheckBox>(R.id.checkBox)
        checkBox.text = itemList[position].text
        // An empty stored clientId counts as "all", so the first row is ticked; this case alone
        // uses the row position.
        checkBox.isChecked = AccountUtil.instance.getClientId() == filter || (AccountUtil.instance.getClientId() == "" && position == 0)
        checkBox.setOnClickListener {
            // Stored before the reload so that loadHistory maps the new value.
            AccountUtil.instance.setClientId(filter)
            fragment.loadHistory(true, "0")
            dialog.dismiss()
        }
        return listItem
    }
}
