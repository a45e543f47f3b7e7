package io.parking.core.data.wallet

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import io.parking.core.data.payments.PaymentData
import javax.inject.Inject

class WalletRepository @Inject constructor(private val walletService: WalletService) {

    fun getOffers(): LiveData<Resource<List<Offer>>> = walletService.getOffers().asResource()

    fun getWallets(force: Boolean = false): LiveData<Resource<List<Wallet>>> = walletService.getWallets().asResource()

    /** Buys a wallet of the offer [offerId], funded with [amount] and reloaded by [rechargeAmount]. */
    fun createWallet(offerId: Long, paymentData: PaymentData?, amount: Float, rechargeAmount: Float): LiveData<Resource<Wallet>> =
        walletService.create(
            WalletService.FundBody(offerId, amount, rechargeAmount, true, paymentData?.cardId, paymentData?.thirdParty, paymentData?.token)
        ).asResource()

    /** Funds the wallet [walletId] with [amount] (its reload amount when null). */
    fun chargeWallet(walletId: Long, paymentData: PaymentData?, autoRecharge: Boolean, amount: Float?): LiveData<Resource<Wallet>> =
        walletService.charge(
            walletId,
            WalletService.FundBody(null, amount, null, autoRecharge, paymentData?.cardId, paymentData?.thirdParty, paymentData?.token)
        ).asResource()

    /** Makes [paymentData] the funding source of the wallet [walletId], with its reload settings. */
    fun updateWallet(walletId: Long, paymentData: PaymentData?, autoRecharge: Boolean, rechargeAmount: Float?): LiveData<Resource<Wallet>> =
        walletService.update(
            walletId,
            WalletService.FundBody(null, null, rechargeAmount, autoRecharge, paymentData?.cardId, paymentData?.thirdParty, paymentData?.token)
        ).asResource()
}
