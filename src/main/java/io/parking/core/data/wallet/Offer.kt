package io.parking.core.data.wallet

/**
 * A wallet that can be bought: first funded with [initialCharge], later reloaded with one of
 * [chargeOptions], paid with one of [paymentMethods] (card brands of [acceptedCards], "paypal",
 * "googlepay").
 */
data class Offer(
    val id: Long,
    val name: String,
    val currency: String,
    val initialCharge: ChargeOptions,
    val chargeOptions: List<ChargeOptions>,
    val paymentMethods: ArrayList<String>,
    val acceptedCards: List<String>
) {
    /** The amounts of [chargeOptions], for the reload-amount picker. */
    val offerChargeOptions: List<ChargeAmount> get() = chargeOptions.map { ChargeAmount(it.value) }

    data class ChargeAmount(val amount: Float)
}
