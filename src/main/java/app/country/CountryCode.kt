/*
 * Instances come only from fromCode, which accepts exact upper-case ISO codes such as "DE" and
 * returns null for "de" or for unknown codes.
 */
package app.country

import java.util.Locale

/** An ISO 3166 country known to the platform, named in the device language. */
class CountryCode private constructor(private val code: String) {
    fun getName(): String = Locale("", code).displayCountry

    companion object {
        fun fromCode(code: String): CountryCode? = if (code in Locale.getISOCountries()) CountryCode(code) else null
    }
}
