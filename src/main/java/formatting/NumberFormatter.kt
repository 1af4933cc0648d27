/*
 * Built once, on first use, for the default locale at that time.
 */
package formatting

import java.text.NumberFormat

/** The amount format handed to the currency picker. */
class NumberFormatter private constructor() {
    val formatter: NumberFormat = NumberFormat.getNumberInstance()

    companion object {
        val instance = NumberFormatter()
    }
}
