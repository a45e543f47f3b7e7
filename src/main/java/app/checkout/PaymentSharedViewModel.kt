package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import checkoutmethod.GooglePayMethod
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import javax.inject.Inject
import app.payments.wallet.WalletModels
import checkoutmethod.WalletPurchaseItem
import io.reactivex.Completable
import payment.PaymentItem

/** The payment chosen across the payment screens, scoped to the activity. */
class PaymentSharedViewModel @Inject constructor() : ViewModel() {
    // cards and wallet
    private val card = MutableLiveData<Card>()
    private val cardSaved = MutableLiveData<Boolean>()

    val selectedCard: LiveData<Card> get() = card

    fun selectCard(value: Card) {
        card.value = value
    }

    /** A card form opened from a payment list has saved its card. */
    fun notifyCardSaved(saved: Boolean) {
        cardSaved.value = saved
    }

    private val editInProgress = MutableLiveData<Boolean>()
    private val walletUpdated = MutableLiveData<Boolean>()

    /** A wallet's funding source is being changed from the payment list. */
    val walletEditInProgress: LiveData<Boolean> get() = editInProgress

    fun setWalletEditInProgress(inProgress: Boolean) {
        editInProgress.value = inProgress
    }

    fun setWalletUpdated(updated: Boolean) {
        walletUpdated.value = updated
    }

    fun selectPaymentMethod(item: PaymentItem) = selectPaymentItem(item)

    /** The wallet offer chosen on the wallet screens. */
    var selectedWalletItem: WalletModels.WalletItem? = null
        private set

    /** The reload amount chosen for a new wallet during onboarding; null keeps the offer's initial charge. */
    var chargeOption: ChargeOptions? = null

    fun selectWalletItem(item: WalletModels.WalletItem) {
        selectedWalletItem = item
    }

    fun paymentItem(): LiveData<PaymentItem?> = paymentItem

    fun selectedCard(): LiveData<Card> = card

    val selectedPaymentMethod: LiveData<PaymentItem?> get() = paymentItem

    /** The wallet being bought, with the way it is paid, becomes the checkout's choice. */
    fun postWalletPurchase(purchase: WalletPurchaseItem) = selectPaymentItem(purchase)

    /** Google Pay's token becomes the chosen way of paying. */
    fun tokenize(token: String): Completable = Completable.fromAction { setGooglePayToken(token) }

    /** A wallet was just chosen or bought from the checkout's payment list: the list closes back to the checkout. */
    fun setCardListFlag(flag: Boolean) = setCloseRequested(flag)

    // checkout
    private val paymentItem = MutableLiveData<PaymentItem?>()
    private val wallet = MutableLiveData<Wallet?>()
    private var closeRequested = false
    private var walletPending = false

    /** The way of paying chosen for the checkout; null until one is chosen. */
    val selectedPaymentItem: LiveData<PaymentItem?> get() = paymentItem
    val cardAdded = MutableLiveData<Boolean>()
    val addedCard = MutableLiveData<Card>()
    val errorMessage = MutableLiveData<Int>()
    val readyToConfirm = MutableLiveData<Boolean>()

    fun selectedItem(): LiveData<PaymentItem?> = paymentItem

    fun selectPaymentItem(item: PaymentItem?) {
        paymentItem.value = item
    }

    fun selectItem(item: PaymentItem) = selectPaymentItem(item)

    fun setPaymentMethod(item: PaymentItem) = selectPaymentItem(item)

    fun setSelectedCard(value: Card) = selectCard(value)

    fun selectWallet(value: Wallet) {
        wallet.value = value
    }

    fun setWallet(value: Wallet) = selectWallet(value)

    fun setSelectedWallet(value: Wallet) = selectWallet(value)

    fun currentWallet(): Wallet? = wallet.value

    fun setWalletPending(pending: Boolean) {
        walletPending = pending
    }

    /** Google Pay gave its token: Google Pay, with the token, becomes the chosen way of paying. */
    fun setGooglePayToken(token: String) = selectPaymentItem(GooglePayMethod(token))

    fun isCloseRequested() = closeRequested

    fun setCloseRequested(requested: Boolean) {
        closeRequested = requested
    }

    /** A new quote: nothing is chosen. */
    fun reset() {
        paymentItem.value = null
        wallet.value = null
    }
}
