package io.parking.core.data.quote

import com.google.gson.annotations.JsonAdapter
import io.parking.core.data.DateTimeAdapter
import io.parking.core.data.payments.PaymentOption
import org.threeten.bp.OffsetDateTime

/**
 * The price of parking in a zone from [startTime] to [endTime], with the ways it can be paid
 * ([paymentOptions]). A quote can be paid until [expiresAt].
 */
data class Quote(
    val id: Long,
    val zoneId: Long,
    val vehicleId: Long?,
    val spaceId: Long?,
    @field:JsonAdapter(DateTimeAdapter::class) val startTime: OffsetDateTime,
    @field:JsonAdapter(DateTimeAdapter::class) val endTime: OffsetDateTime,
    @field:JsonAdapter(DateTimeAdapter::class) val expiresAt: OffsetDateTime,
    val currency: String,
    val passportIsMerchantOfRecord: Boolean,
    val validationCodes: List<String>?,
    val paymentOptions: List<PaymentOption>?
)
