/*
 * Builds a DisplayFormatter over AndroidResourceManager and the Robolectric application, then
 * compares exact output strings for amounts, counts and timestamps given as text. The Config line
 * makes Robolectric start a plain Application rather than the app's own.
 */
package app.format

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import resource.AndroidResourceManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DisplayFormatterTest {
    private val formatter = DisplayFormatter(AndroidResourceManager(RuntimeEnvironment.getApplication()))

    @Test
    fun formatsAmountsAndNumbers() {
        assertEquals("$0.12345678", formatter.formatAmount("0.12345678"))
        assertEquals("$1,235", formatter.formatAmount("1234.56", shortMode = true))
        assertEquals("$2.5 M", formatter.formatAmount("2500000"))
        assertEquals("$1.5 B", formatter.formatAmount("1500000000"))
        assertEquals("1,234", formatter.formatNumber(1234))
        assertEquals("2 B", formatter.formatNumber(2_000_000_000))
    }

    @Test
    fun formatsDates() {
        // 2024-12-30 12:00 UTC falls in week-year 2025; the calendar year must show.
        assertTrue(formatter.formatTimestamp("1735560000", 1000).contains("2024"))
        assertTrue(formatter.formatPrettyDate(java.util.Date(1735560000_000)).contains("2024"))
        // This timestamp is noon UTC as well, so the expected day holds in every zone within
        // eleven hours of UTC.
        assertEquals("Nov 14, 2023", formatter.formatShortDate("1699963200"))
        // Input that cannot be parsed comes back unchanged.
        assertEquals("not a date", formatter.formatRelativeTimestamp("not a date", true))
    }
}
