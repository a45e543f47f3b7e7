package app.payments.wallet

import payment.PaymentItem

object WalletModels {
    /**
     * A wallet offer as the wallet screens show it: the offer [id] of [type] ("OFFER"), its
     * currency ([subtitle]), the balance it gives ([price], null when unknown), what it costs
     * ([fee]), its name ([title]) and the way of paying chosen for it. Its [balance] is its price,
     * or without one its cost (an onboarding offer is priced by its initial charge's fee).
     */
    data class WalletItem(
        val id: Long,
        val type: String,
        val subtitle: String,
        val price: Float?,
        val fee: Float,
        val title: String,
        val description: String?,
        val selectedPaymentMethod: PaymentItem?,
        val count: Int? = null
    ) {
        val walletId get() = id
        val balance get() = price ?: fee
        val cost get() = fee
        val selectedMethod get() = selectedPaymentMethod
    }
}
