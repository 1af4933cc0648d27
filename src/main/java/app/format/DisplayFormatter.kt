/*
 * Turns amounts, counts and timestamps into display strings for the default locale. Values below
 * one million go straight through the locale's currency or number formatter. Larger ones are
 * scaled to millions or billions and wrapped in string resources fetched through the resource
 * manager. Dates use lazily built SimpleDateFormat instances plus one Calendar that the timestamp
 * methods set before each format, and all of these are reused across calls.
 */
package app.format

import android.text.format.DateFormat
import resource.AndroidResourceManager
import com.ixmemex.coinbit.R
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import logging.ErrorLogger

class DisplayFormatter(private val androidResourceManager: AndroidResourceManager) {
    private val million = BigDecimal(1_000_000)
    private val thousand = BigDecimal(1_000)
    /**
     * Precision 0 means unlimited, so division is exact; dividing by 1,000,000 or 1,000 always
     * terminates, so it never throws.
     */
    private val mathContext = MathContext(0, RoundingMode.HALF_UP)

    // Currency
    private val formatter by lazy { NumberFormat.getCurrencyInstance(Locale.getDefault()) }

    // Number
    private val formatterNumber by lazy { NumberFormat.getNumberInstance(Locale.getDefault()) }

    // Date
    private val calendar by lazy { Calendar.getInstance(Locale.getDefault()) }

    /**
     * getBestDateTimePattern treats each pattern as a skeleton and reorders its fields for the
     * locale, so these patterns set which fields appear, not their order.
     */
    private val timeFormat by lazy {
        val pattern = "h:mm a z"
        val bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
        SimpleDateFormat(bestPattern, Locale.getDefault())
    }

    private val shortDateFormat by lazy {
        val pattern = "MMM d, yyyy"
        val bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
        SimpleDateFormat(bestPattern, Locale.getDefault())
    }

    private val simpleDateFormat by lazy {
        val pattern = "dd/MM/yyyy hh:mm aaa"
        val bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
        SimpleDateFormat(bestPattern, Locale.getDefault())
    }

    private val prettyDateFormat by lazy {
        val pattern = "EEE,dd MMM yyyy,hh:mm"
        val bestPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern)
        SimpleDateFormat(bestPattern, Locale.getDefault())
    }

    private val isoDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault()) }

    fun formatAmount(
        amount: String,
        currency: Currency = Currency.getInstance("USD"),
        shortMode: Boolean = false
    ): String {
        // The currency formatter is shared, so every call sets both currency and fraction digits
        // before formatting rather than relying on values left by an earlier call.
        formatter.currency = currency

        // A string that is not a plain decimal makes the BigDecimal constructor throw
        // NumberFormatException.
        val bigDecimal = BigDecimal(amount)

        // In short mode, amounts greater than 1 are shown without fraction digits
        if (shortMode && bigDecimal > BigDecimal.ONE) {
            formatter.maximumFractionDigits = 0
        } else {
            formatter.maximumFractionDigits = 8
        }

        return if (bigDecimal < million) {
            formatter.format(bigDecimal)
        } else {
            val bigDecimalMillion = bigDecimal.divide(million, mathContext)
            // Scaling example: 2,500,000 gives 2.5 and the million string, 1,000,000,000 gives
            // 1000 and still the million string, and 3,000,000,000 gives 3000, which is divided
            // again to 3 for the billion string.
            if (bigDecimalMillion <= thousand) {
                val amountFormatted = formatter.format(bigDecimalMillion)
                androidResourceManager.getString(R.string.amountMillion, amountFormatted)
            } else {
                val amountFormatted = formatter.format(bigDecimalMillion.divide(thousand, mathContext))
                androidResourceManager.getString(R.string.amountBillion, amountFormatted)
            }
        }
    }

    fun formatTimestamp(timestamp: String, timeUnit: Int): String {
        // timeUnit converts the stored number to milliseconds, so seconds need 1000 and
        // milliseconds need 1.
        calendar.timeInMillis = timestamp.toLong() * timeUnit
        return simpleDateFormat.format(calendar.time)
    }

    fun formatPrettyDate(date: Date): String {
        return prettyDateFormat.format(date)
    }

    /**
     * Uses the same scaling as formatAmount, but with the plain number formatter and its default
     * fraction digits.
     */
    fun formatNumber(number: Int): String {
        val bigDecimal = BigDecimal(number)
        return if (bigDecimal < million) {
            formatterNumber.format(bigDecimal)
        } else {
            val bigDecimalMillion = bigDecimal.divide(million, mathContext)
            if (bigDecimalMillion <= thousand) {
                val amountFormatted = formatterNumber.format(bigDecimalMillion)
                androidResourceManager.getString(R.string.amountMillion, amountFormatted)
            } else {
                val amountFormatted =
                    formatterNumber.format(bigDecimalMillion.divide(thousand, mathContext))
                androidResourceManager.getString(R.string.amountBillion, amountFormatted)
            }
        }
    }

    fun formatShortDate(timestamp: String): String {
        // The timestamp here is always read as seconds.
        calendar.timeInMillis = timestamp.toLong() * 1000
        return shortDateFormat.format(calendar.time)
    }

    fun formatRelativeTimestamp(timestamp: String, rangeToday: Boolean): String {
        return try {
            // The input must match minute-precision ISO form such as 2020-01-31T14:05, read in the
            // default time zone.
            val date = isoDateFormat.parse(timestamp)

            if (!rangeToday) {
                shortDateFormat.format(date)
            } else {
                // Age in days as a fraction. A time 6 hours ago gives 0.25 and shows as a time, 30
                // hours ago gives 1.25 and shows as a date, and future times give a negative value
                // and also show as a date.
                val diff = (System.currentTimeMillis() - date.time).toDouble() / (24 * 60 * 60 * 1000)
                if (diff > 0 && diff <= 1) {
                    timeFormat.format(date)
                } else {
                    shortDateFormat.format(date)
                }
            }
        } catch (e: ParseException) {
            // On a parse failure the error is logged and the raw input is returned, so callers
            // always get a string.
            ErrorLogger.log(e)
            timestamp
        }
    }
}
