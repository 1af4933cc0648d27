/*
 * Epoxy inflates search_item_row and passes its root to bind as a TextView, so that root must be
 * one; bind copies the stored title and listener onto it every time.
 */
package dashboard

import android.view.View
import android.widget.TextView
import com.airbnb.epoxy.EpoxyModel
import com.ixmemex.coinbit.R

/**
 * One row of a search list: its title, and what a tap on it does.
 */
class SearchItemModel : EpoxyModel<TextView>() {
    private var title: String = ""
    private var onClick: View.OnClickListener? = null

    fun title(title: String) = apply { this.title = title }

    fun onClick(onClick: View.OnClickListener) = apply { this.onClick = onClick }

    override fun getDefaultLayout() = R.layout.search_item_row

    override fun bind(view: TextView) {
        view.text = title
        view.setOnClickListener(onClick)
    }
}
