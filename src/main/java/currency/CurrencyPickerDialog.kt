/*
 * Sorts every currency the runtime knows by its code and builds the row texts once in
 * onCreateDialog, so setFormatter only affects the rows when it is called before the dialog is
 * created. A tap indexes the same sorted list, so the listener always receives the tapped
 * currency's name, code, symbol and fraction digits.
 */
package currency

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.text.NumberFormat
import java.util.Currency

/**
 * Lists the available currencies by code and name (with one unit in the formatter, if one is
 * set); a pick calls the listener with the name, the code, the symbol and the fraction digits.
 */
class CurrencyPickerDialog : DialogFragment() {
    private var listener: ((String, String, String, Int) -> Unit)? = null
    private var formatter: NumberFormat? = null

    fun setFormatter(formatter: NumberFormat) { this.formatter = formatter }

    fun setListener(listener: (String, String, String, Int) -> Unit) { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val currencies = Currency.getAvailableCurrencies().sortedBy { it.currencyCode }
        return AlertDialog.Builder(requireActivity()).setTitle(arguments?.getString("title"))
            .setItems(currencies.map { c -> c.currencyCode + " - " + c.displayName +
                (formatter?.let { " (" + c.symbol + " " + it.format(1) + ")" } ?: "") }.toTypedArray()) { _, which ->
                val c = currencies[which]
                // defaultFractionDigits is -1 for pseudo-currencies without a minor unit, so the
                // last argument can be negative.
                listener?.invoke(c.displayName, c.currencyCode, c.symbol, c.defaultFractionDigits)
            }.create()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String) = CurrencyPickerDialog().apply { arguments = Bundle().apply { putString("title", title) } }
    }
}
