package checkoutmethod

import io.parking.core.data.wallet.Wallet
import payment.PaymentItem

/** One of the user's wallets as the way of paying; [purchaseToken] is set when a purchase gave a token. */
class WalletSelectorItem(private val selectedWallet: Wallet, val purchaseToken: String? = null) : PaymentItem() {
    override val type = "wallet"
    override val label get() = selectedWallet.offer.name

    fun wallet(): Wallet = selectedWallet
}
