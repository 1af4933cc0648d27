/*
 * Both checks use Android's Patterns and require the whole text to match, so surrounding spaces
 * make them fail.
 */
package app.util

import android.util.Patterns

/** Checks the addresses typed into the account and redeem forms. */
object EmailValidator {
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun isValidPhone(phone: String): Boolean = Patterns.PHONE.matcher(phone).matches()
}
