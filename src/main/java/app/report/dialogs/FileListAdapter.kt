package app.report.dialogs

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The files uploaded for a report, one name per row.
 */
class FileListAdapter(context: Context?) : ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1)
