/*
 * Checks DecimalConverter both ways: exponent notation is printed as plain digits, a decimal
 * string is parsed exactly, and null is parsed as zero.
 */
package util.decimal

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class DecimalConverterTest {
    @Test
    fun convertsBothWays() {
        val converter = DecimalConverter()
        assertEquals("1000", converter.toPlainString(BigDecimal("1E+3")))
        assertEquals(BigDecimal("0.125"), converter.parseDecimal("0.125"))
        assertEquals(BigDecimal.ZERO, converter.parseDecimal(null))
    }
}
