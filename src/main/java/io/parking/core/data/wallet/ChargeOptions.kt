package io.parking.core.data.wallet

/**
 * A funding of a wallet: [value] goes to the balance, [fee] is what is charged for it. An offer's
 * initial charge is priced by its fee; a reload's fee is charged on top of its value.
 */
data class ChargeOptions(val value: Float, val fee: Float)
