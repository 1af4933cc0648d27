/*
 * Formats BigDecimal without exponent notation and parses strings, turning null into zero;
 * malformed text throws.
 */
package util.decimal

import java.math.BigDecimal

class DecimalConverter {
    fun toPlainString(bigDecimal: BigDecimal): String {
        return bigDecimal.toPlainString()
    }

    fun parseDecimal(string: String?): BigDecimal {
        return string?.let { BigDecimal(string) } ?: BigDecimal.ZERO
    }
}
