/*
 * Checks CurrencyFormatter's money, duration and end-time texts under the US English locale set by
 * the Config qualifiers, so the expected strings hold for that locale only.
 */
package format

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class CurrencyFormatterTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun amountsTakeTheCurrencysFormatAndAnUnknownCodeFollowsTheAmount() {
        assertEquals("$1.50", CurrencyFormatter.format(1.5f, "USD", context))
        assertEquals("¥300", CurrencyFormatter.format(300f, "JPY", context))
        // PTS gets no currency symbol, so the amount keeps two decimals and is followed by the
        // code after a space.
        assertEquals("2.00 PTS", CurrencyFormatter.format(2f, "PTS", context))
    }

    @Test
    fun durationsLeaveOutZeroPartsAndKeepMinutesWhenAllAreZero() {
        assertEquals("1 hour 30 minutes", CurrencyFormatter.formatDuration(90, context, false))
        // 26 * 60 is 1,560 minutes, which is 1 day, 2 hours and 0 minutes, so the zero minutes are
        // left out.
        assertEquals("1 day 2 hours", CurrencyFormatter.formatDuration(26 * 60, context, false))
        assertEquals("0 minutes", CurrencyFormatter.formatDuration(0, context, false))
        assertEquals("2h 5m", CurrencyFormatter.formatDuration(125, context, true))
    }

    @Test
    fun endTimeIsShownInTheZonesTimezoneWithTheDayWhenItIsAnotherDay() {
        // 14:00 UTC is 9:00 in New York on 4 March 2024.
        val createdAt = OffsetDateTime.of(2024, 3, 4, 14, 0, 0, 0, ZoneOffset.UTC)
        // The top-level formatDuration returns two texts: the length, and the end time on the
        // zone's clock, here 9:00 plus 45 minutes.
        val (forText, untilText) = formatDuration(context, 45, createdAt, "America/New_York")
        assertEquals("45 minutes", forText)
        assertEquals("9:45 AM", untilText)
        // Sixteen hours after 9:00 AM in New York falls at 1:00 AM on the next day, so the weekday
        // and date are added.
        assertEquals("Tue, Mar 5 1:00 AM", CurrencyFormatter.formatEndTime(context, 16 * 60, createdAt, "America/New_York"))
    }
}
