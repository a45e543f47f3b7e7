/*
 * A ViewModel with no state of its own: it hands wallet creation to WalletRepository and exposes
 * the current user id from UserRepository.
 */
package app.paymentdetails

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import payment.PaymentItem
import javax.inject.Inject

class PaymentDetailsViewModel @Inject constructor(private val userRepository: UserRepository, private val walletRepository: WalletRepository) : ViewModel() {

    /**
     * Only paymentItem.paymentData reaches the repository. The amount and recharge amount are forwarded
     * unchanged.
     */
    fun createWallet(offerId: Long, paymentItem: PaymentItem, amount: Float, rechargeAmount: Float): LiveData<Resource<Wallet>> = walletRepository.createWallet(offerId, paymentItem.paymentData, amount, rechargeAmount)

    /**
     * The repository's LiveData is returned as is. The controller observes it after a successful
     * wallet creation to mark onboarding complete.
     */
    fun getUserIdLiveData(): LiveData<Long> = userRepository.userIdLiveData
}
