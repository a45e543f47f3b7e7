package app.payments.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import checkoutmethod.CardMethod
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Offer
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import payment.PaymentItem
import details.ParkingZoneDetails
import settings.SettingsRepository

/** The wallet screens' offers, the user's cards and PayPal link, the way of paying chosen, and the funding. */
class WalletViewModel @Inject constructor(
    private val quoteRepository: QuoteRepository,
    private val walletRepository: WalletRepository,
    private val cardRepository: CardRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    private val paymentItem = MutableLiveData<PaymentItem?>()

    val selectedPayment: LiveData<PaymentItem?> get() = paymentItem
    val paymentItemLiveData: LiveData<PaymentItem?> get() = paymentItem

    /** The card last chosen to pay with. */
    var selectedCardId: Long? = null
        private set

    fun selectPaymentItem(item: PaymentItem) {
        (item as? CardMethod)?.let { selectedCardId = it.card.id }
        paymentItem.value = item
    }

    fun setPaymentItem(item: PaymentItem) = selectPaymentItem(item)

    fun selectedPaymentItem(): LiveData<PaymentItem?> = paymentItem

    fun selectedCardId(): Long? = selectedCardId

    fun cardResources(force: Boolean): LiveData<Resource<List<Card>>> = cardRepository.getCards()

    fun getCardsLiveData(force: Boolean): LiveData<Resource<List<Card>>> = cardResources(force)

    fun paypalUserResource(): LiveData<Resource<User>> = userRepository.load()

    /** The operator's settings, which say whether the offer pages show captions. */
    fun walletResources(): WalletResources = WalletResources(settingsRepository)

    class WalletResources(private val settingsRepository: SettingsRepository) {
        fun fetch(force: Boolean): LiveData<Resource<ParkingZoneDetails>> = settingsRepository.loadSettings(force)
    }

    /** The quote [quoteId] once it has loaded (null when it could not be loaded), with its wallet offers. */
    fun getOffersForQuote(quoteId: Long): LiveData<Quote?> = MediatorLiveData<Quote?>().apply {
        addSource(quoteRepository.getQuote(quoteId)) { if (it.status != Status.LOADING) value = it.data }
    }

    fun getOffersLiveData(): LiveData<Resource<List<Offer>>> = walletRepository.getOffers()

    /** Buys the wallet of the offer [offerId] with [payment], funded with [amount], reloaded by [rechargeAmount]. */
    fun fund(offerId: Long, payment: PaymentItem, amount: Float, rechargeAmount: Float): LiveData<Resource<Wallet>> =
        walletRepository.createWallet(offerId, payment.paymentData, amount, rechargeAmount)
}
