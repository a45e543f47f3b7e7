package io.parking.core.data.session

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.DateTimeAdapter
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

/**
 * A parking session in a [zone] from [startTime] to [endTime] ([initialPurchasedEndTime]: the end
 * first bought, before extensions), paid with a [card], a [wallet] or a [thirdParty]; each payment
 * is one of [transactions].
 */
data class Session(
    val id: Long,
    val zone: Zone,
    val space: Space?,
    val vehicle: Vehicle?,
    @field:JsonAdapter(DateTimeAdapter::class) val startTime: OffsetDateTime,
    @field:JsonAdapter(DateTimeAdapter::class) val endTime: OffsetDateTime,
    @field:JsonAdapter(DateTimeAdapter::class) val initialPurchasedEndTime: OffsetDateTime?,
    val isActive: Boolean,
    val card: Card?,
    val wallet: Wallet?,
    val thirdParty: String?,
    val transactions: List<Transaction>?
) {
    data class Space(val id: Long?, val number: String?, val spacePolicy: String? = null, val notifications: List<String>? = null)

    data class Transaction(val id: Long, val quoteId: Long, val amount: Float, val currency: String)
}
