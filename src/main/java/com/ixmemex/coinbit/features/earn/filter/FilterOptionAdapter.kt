/*
 * Each row's checkbox both shows and sets the one stored filter category, so the dialog behaves as
 * a single-choice list.
 */
package com.ixmemex.coinbit.features.earn.filter

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import app.account.AccountUtil
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.earn.EarnFragment

/**
 * List adapter for the filter dialog. A checkbox click stores the chosen category as the filter
 * that OffersManager sends as "ff" ("" for show all), reloads the tasks and closes the dialog.
 */
class FilterOptionAdapter(context: Context, private val fragment: EarnFragment, private val dialog: AlertDialog,
                          private val itemList: ArrayList<FilterOption>) : ArrayAdapter<FilterOption>(context, 0, itemList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are recycled, so the text, checked state and click listener are all reset below and
        // no row keeps another row's values.
        val listItem = convertView ?: LayoutInflater.from(context).inflate(R.layout.sort_list_view_item, parent, false)
        // Index 0 maps to "" and any other index to its digits, e.g. 3 to "3"; a null index
        // becomes "null".
        val region = if (itemList[position].getIndex() == 0) "" else itemList[position].getIndex().toString()
        val checkBox = listItem.findViewById<CheckBox>(R.id.checkBox)
        checkBox.text = itemList[position].getText()
        // Checked only when the stored filter equals this row's value, so "" ticks the show-all
        // row.
        checkBox.isChecked = AccountUtil.instance.getFilterCategory() == region
        checkBox.setOnClickListener {
            AccountUtil.instance.setFilterCategory(region)
            fragment.refreshAllTasks("0", true, false)
            dialog.dismiss()
        }
        return listItem
    }
}
