package format

import android.content.Context
import org.threeten.bp.temporal.TemporalAccessor

/**
 * The two texts of the duration labels: first the "for" text (the duration), then the "until"
 * text (the end time in the zone's timezone).
 */
fun formatDuration(context: Context, minutes: Long, createdAt: TemporalAccessor?, timezone: String?): Pair<String, String> =
    Pair(
        CurrencyFormatter.formatDuration(minutes, context, false),
        CurrencyFormatter.formatEndTime(context, minutes, createdAt, timezone)
    )
