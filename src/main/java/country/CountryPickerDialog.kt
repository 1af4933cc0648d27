/*
 * Makes one Locale per ISO country code, sorts them by their name in the default locale and lists
 * those names, so a tapped row's index finds the same Locale again and the name and code given to
 * the listener always match. setListener has to be called before the user picks; without a
 * listener a pick reports nothing.
 */
package country

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Locale

/**
 * Lists the ISO countries by display name; a pick calls the listener with the name, the ISO code,
 * the dial code (none is known here, so "") and the flag drawable ("zz_flag_<code>", 0 if absent).
 */
class CountryPickerDialog : DialogFragment() {
    private var listener: ((String, String, String, Int) -> Unit)? = null

    fun setListener(listener: (String, String, String, Int) -> Unit) { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val countries = Locale.getISOCountries().map { Locale("", it) }.sortedBy { it.displayCountry }
        return AlertDialog.Builder(requireActivity()).setTitle(arguments?.getString("title"))
            .setItems(countries.map { it.displayCountry }.toTypedArray()) { _, which ->
                val code = countries[which].country
                // The drawable is looked up by name at tap time, e.g. code FR gives zz_flag_fr.
                val flag = resources.getIdentifier("zz_flag_" + code.lowercase(), "drawable", requireContext().packageName)
                listener?.invoke(countries[which].displayCountry, code, "", flag)
            }.create()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String) = CountryPickerDialog().apply { arguments = Bundle().apply { putString("title", title) } }
    }
}
