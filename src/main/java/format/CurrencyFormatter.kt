package format

import android.content.Context
import com.passportparking.mobile.parkomaha.R
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import org.threeten.bp.temporal.TemporalAccessor
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Money, duration and end-time texts shown on the parking screens, in the locale of the context.
 */
object CurrencyFormatter {

    /**
     * The amount in the currency's own format for the context's locale, for example "$1.50" for
     * 1.5 "USD" in the US. An unknown currency code is written after the amount: "1.50 XYZ".
     */
    fun format(amount: Float, currencyCode: String, context: Context): String {
        val locale = locale(context)
        val currency = try {
            Currency.getInstance(currencyCode)
        } catch (e: IllegalArgumentException) {
            return String.format(locale, "%.2f %s", amount, currencyCode)
        }
        return NumberFormat.getCurrencyInstance(locale).apply {
            this.currency = currency
            maximumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
            minimumFractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        }.format(amount.toBigDecimal())
    }

    fun formatCurrency(amount: Float, currencyCode: String, context: Context): String = format(amount, currencyCode, context)

    fun formatFee(amount: Float, currencyCode: String, context: Context): String = format(amount, currencyCode, context)

    /**
     * A parking duration in days, hours and minutes, leaving out the zero parts: "1 hour 30
     * minutes", or "1h 30m" when [abbreviated]. Zero minutes gives "0 minutes".
     */
    fun formatDuration(minutes: Long, context: Context, abbreviated: Boolean): String {
        val res = context.resources
        val days = minutes / MINUTES_PER_DAY
        val hours = minutes % MINUTES_PER_DAY / 60
        val mins = minutes % 60
        val parts = mutableListOf<String>()
        if (abbreviated) {
            if (days > 0) parts += res.getString(R.string.duration_days_short, days)
            if (hours > 0) parts += res.getString(R.string.duration_hours_short, hours)
            if (mins > 0 || parts.isEmpty()) parts += res.getString(R.string.duration_minutes_short, mins)
        } else {
            if (days > 0) parts += res.getQuantityString(R.plurals.duration_days, days.toInt(), days)
            if (hours > 0) parts += res.getQuantityString(R.plurals.duration_hours, hours.toInt(), hours)
            if (mins > 0 || parts.isEmpty()) parts += res.getQuantityString(R.plurals.duration_minutes, mins.toInt(), mins)
        }
        return parts.joinToString(" ")
    }

    /**
     * The time at which parking ends: [createdAt] plus [minutes], shown in the zone's [timezone]
     * (the device's zone when it is missing or unknown). An end on another day than [createdAt]
     * carries the day too, for example "Tue, Mar 4 3:45 PM".
     */
    fun formatEndTime(context: Context, minutes: Long, createdAt: TemporalAccessor?, timezone: String?): String {
        val zone = try {
            timezone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
        } catch (e: Exception) {
            ZoneId.systemDefault()
        }
        val start = (createdAt?.let { Instant.from(it) } ?: Instant.now()).atZone(zone)
        val end = start.plusMinutes(minutes)
        val locale = locale(context)
        val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(end)
        return if (end.toLocalDate() == start.toLocalDate()) {
            time
        } else {
            DateTimeFormatter.ofPattern("EEE, MMM d", locale).format(end) + " " + time
        }
    }

    private fun locale(context: Context): Locale =
        context.resources.configuration.locales.get(0) ?: Locale.getDefault()

    private const val MINUTES_PER_DAY = 24 * 60L
}
