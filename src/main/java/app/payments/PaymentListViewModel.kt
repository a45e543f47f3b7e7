/*
 * Holds one State that combines the cards, wallets and user resources with a Google Pay flag in a
 * single MediatorLiveData. Each load call attaches its repository LiveData as a source, and every
 * emission copies the current state with only that field replaced. The loads therefore complete
 * independently and in any order. The mediator starts with an empty State, which the non-null
 * assertions in load and setGooglePayOffered rely on. updateWallet passes straight through to the
 * repository.
 */
package app.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import payment.PaymentItem

/** The account's payment methods: its cards, wallets and the user (for the PayPal link), loaded apart. */
class PaymentListViewModel @Inject constructor(
    private val cardRepository: CardRepository,
    val walletRepository: WalletRepository,
    private val userRepository: UserRepository
) : ViewModel() {

    data class State(
        val cards: Resource<List<Card>>? = null,
        val wallets: Resource<List<Wallet>>? = null,
        val user: Resource<User>? = null,
        val googlePayAvailable: Boolean = false
    )

    private val mediator = MediatorLiveData<State>().apply { value = State() }
    val state: LiveData<State> get() = mediator

    /**
     * The source stays attached for the life of the view model, so every later emission from the
     * repository updates the state again.
     */
    private fun <T> load(source: LiveData<T>, update: State.(T) -> State) {
        mediator.addSource(source) {
            // copy keeps the other fields. Cards that arrive after the wallets leave the wallets
            // intact, and the reverse holds too.
            mediator.value = mediator.value!!.update(it)
        }
    }

    fun loadCards() = load(cardRepository.getCards()) { copy(cards = it) }

    fun loadWallets() = load(walletRepository.getWallets(true)) { copy(wallets = it) }

    fun loadUser() = load(userRepository.load()) { copy(user = it) }

    /**
     * This writes through the same copy path as the loads, so the flag survives later resource
     * emissions.
     */
    fun setGooglePayOffered(offered: Boolean) {
        mediator.value = mediator.value!!.copy(googlePayAvailable = offered)
    }

    /** Makes [item] the funding source of the wallet [walletId]. */
    fun updateWallet(walletId: Long, item: PaymentItem, autoRecharge: Boolean, rechargeAmount: Float?): LiveData<Resource<Wallet>> =
        walletRepository.updateWallet(walletId, item.paymentData, autoRecharge, rechargeAmount)

}
