package io.parking.core.data.wallet

/** A funding of a wallet: [value] goes to the balance, [fee] is charged on top. */
data class ChargeOptions(val value: Float, val fee: Float)
