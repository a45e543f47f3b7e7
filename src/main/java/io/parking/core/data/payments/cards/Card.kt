package io.parking.core.data.payments.cards

import org.threeten.bp.YearMonth

/**
 * A saved payment card of the user: its brand ([type], e.g. "visa"), last four digits ([tail]),
 * expiry month and year (two digits, as entered) and the name on it.
 */
data class Card(
    val id: Long,
    val type: String,
    val tail: String,
    val expMonth: Int,
    val expYear: Int,
    val firstName: String?,
    val lastName: String?,
    val name: String?,
    val postalCode: String?
)

/** The card's expiry month is over. */
fun Card.isExpired(): Boolean = YearMonth.of(2000 + expYear % 100, expMonth).isBefore(YearMonth.now())
