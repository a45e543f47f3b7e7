package io.parking.core.data.rate

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.DateTimeAdapter
import org.threeten.bp.OffsetDateTime
import java.io.Serializable

/**
 * What parking in a zone costs, as of [createdAt] in the zone's [timezone]: the durations that can
 * be bought ([increments], [feeIncrements]) and the ready-made choices ([shortcuts]).
 */
data class Rate(
    val zoneId: Long,
    @field:JsonAdapter(DateTimeAdapter::class) val createdAt: OffsetDateTime,
    val timezone: String,
    val currency: String?,
    val isOpen: Boolean,
    val isShortcutsOnly: Boolean,
    val shortcuts: List<Shortcut>?,
    val increments: Increments?,
    val feeIncrements: List<FeeIncrement>?
) {
    val hasShortcuts: Boolean get() = !shortcuts.isNullOrEmpty()

    /** A rate can be bought from when it offers at least one duration. */
    val hasValidRates: Boolean get() = !increments?.rates.isNullOrEmpty() || hasShortcuts

    data class Shortcut(
        val name: String?,
        val label: String?,
        val description: String?,
        val duration: Long,
        val parkingFee: Float,
        val source: String?
    ) : Serializable

    data class Increments(val rates: List<RateIncrement>)

    /** [increment] minutes for [fees]. */
    data class RateIncrement(val increment: Long, val fees: Fees)

    data class Fees(val parkingFee: Float)

    /** [increment] minutes for [totalFees], all fees included. */
    data class FeeIncrement(val increment: Long, val totalFees: TotalFees?)

    data class TotalFees(val amount: Float?)
}
