package io.parking.core.data.lineitem

/**
 * One line of a price: a fee or an amount with its name.
 */
data class LineItem(val name: String, val amount: Float)
