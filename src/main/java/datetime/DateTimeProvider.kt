package datetime

import org.threeten.bp.OffsetDateTime

/**
 * The current date and time, in one place so that quote start times all come from here.
 */
object DateTimeProvider {
    fun now(): OffsetDateTime = OffsetDateTime.now()
}
