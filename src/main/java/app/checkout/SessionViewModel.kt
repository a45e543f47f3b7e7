/*
 * Drives the confirm-and-pay screen. loadQuote feeds quote. createSession and extendSession turn
 * the chosen PaymentItem into card, wallet or third-party fields and pass the repository call to
 * forward. forward copies the result into session or extendSessionResult and clears submitting
 * once the result settles. Buying a wallet is chained: the wallet is created first, and only a
 * successful purchase starts the session with it. Each successful start posts a ShowLoadingEvent
 * to sessionEvents.
 */
package app.checkout

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.operator.OperatorRepository
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import checkoutmethod.WalletPurchaseItem
import checkoutmethod.WalletSelectorItem
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentData
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.wallet.WalletRepository
import javax.inject.Inject
import payment.PaymentItem

/** The confirm-and-pay screen: its quote, and starting or extending the session with the chosen payment. */
class SessionViewModel @Inject constructor(
    private val quoteRepository: QuoteRepository,
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val walletRepository: WalletRepository,
    val operatorRepository: OperatorRepository
) : ViewModel() {
    /**
     * This is set false once the quote is shown, or once the session to extend has loaded
     * successfully.
     */
    val loading = MutableLiveData<Boolean>()
    /**
     * True from a payment request until its source stops loading, including the wallet purchase
     * step before a start.
     */
    val submitting = MutableLiveData<Boolean>()
    /**
     * This keeps only successful quotes. Loading and error results are ignored, so the last good
     * quote stays.
     */
    val quote = MediatorLiveData<Quote>()
    /** The session paid for here (new), or the one being extended. */
    val session = MediatorLiveData<Resource<Session>>()
    /**
     * This is kept apart from session, so an extension's result does not overwrite the session
     * being extended.
     */
    val extendSessionResult = MediatorLiveData<Resource<Session>>()
    val sessionEvents = MutableLiveData<SessionEvent>()
    var quoteId: Long? = null
        private set
    /**
     * This is the source attached now, kept so that the next loadQuote can detach it.
     */
    private var quoteSource: LiveData<Resource<Quote>>? = null
    private var zoneSmsEnabled = false
    private var location: Location? = null

    fun quoteLiveData(): LiveData<Quote> = quote

    fun createSessionResult(): LiveData<Resource<Session>> = session

    fun sessionId(): Long? = session.value?.data?.id

    fun loadQuote(id: Long) {
        quoteId = id
        // If the old source were not removed, a late result for the previous id could overwrite
        // the quote for the new id.
        quoteSource?.let { quote.removeSource(it) }
        val source = quoteRepository.getQuote(id)
        quoteSource = source
        quote.addSource(source) { if (it.status == Status.SUCCESS) it.data?.let { q -> quote.value = q } }
    }

    fun getUser(force: Boolean): LiveData<Resource<User>> = userRepository.load()

    fun getCard(id: Long): LiveData<Resource<Card?>> = cardRepository.getCardById(id)

    fun updateLocation(location: Location) {
        this.location = location
    }

    fun setZoneSmsEnabled(enabled: Boolean) {
        zoneSmsEnabled = enabled
    }

    /** The session to extend, whose payment is then preselected. */
    fun loadSessionForExtension(id: Long) {
        // The result goes into session, the same LiveData that a new session's result uses.
        forward(sessionRepository.get(id), session) { loading.value = false }
    }

    /** Starts the session of the quote [quoteId], paid with [item]; a wallet being bought is bought first and pays. */
    fun createSession(quoteId: Long, item: PaymentItem?): LiveData<Resource<Session>> {
        (item as? WalletPurchaseItem)?.purchaseData?.let { return buyWalletAndStartSession(quoteId, item, it) }
        // For a wallet, paymentData gives the default PaymentData, and the wallet id is passed
        // separately through walletId.
        val payment = paymentData(item)
        submitting.value = true
        return forward(sessionRepository.startSession(quoteId, payment.cardId, walletId(item), payment.thirdParty, payment.token), session) {
            sessionEvents.value = ShowLoadingEvent(it.id)
        }
    }

    /** Adds the quote [quoteId] to the session [sessionId], paid with [item]. */
    fun extendSession(sessionId: Long, quoteId: Long, item: PaymentItem?): LiveData<Resource<Session>> {
        val payment = paymentData(item)
        submitting.value = true
        // There is no success callback here, so an extension posts no session event.
        return forward(sessionRepository.extendSession(sessionId, quoteId, payment.cardId, walletId(item), payment.thirdParty, payment.token), extendSessionResult) {}
    }

    fun chargeWallet(walletId: Long, paymentData: PaymentData?, autoRecharge: Boolean, amount: Float?): LiveData<Resource<Wallet>> =
        walletRepository.chargeWallet(walletId, paymentData, autoRecharge, amount)

    /**
     * How many wallet reloads paying with [selected] takes: one when a wallet pays a new session
     * for more than its balance, so its reload fee is to be confirmed; none otherwise.
     */
    fun selectedCount(selected: PaymentItem?, extendingSession: Boolean): Int {
        // Only a WalletSelectorItem counts. Any other item, or null, gives 0.
        val wallet = (selected as? WalletSelectorItem)?.wallet() ?: return 0
        // The total is taken from the quote's first payment option only.
        val total = quote.value?.paymentOptions?.firstOrNull()?.total ?: return 0
        // Example: a balance of 2.00 against a total of 5.00 for a new session gives 1. Extending
        // a session, or a balance of 5.00, gives 0.
        return if (!extendingSession && wallet.balance < total) 1 else 0
    }

    /** Copies [source]'s results to [target] until it ends; [onSuccess] gets the session. */
    private fun forward(source: LiveData<Resource<Session>>, target: MediatorLiveData<Resource<Session>>, onSuccess: (Session) -> Unit): LiveData<Resource<Session>> {
        target.addSource(source) { resource ->
            if (resource.status != Status.LOADING) {
                // The source is detached on its first result that is not loading, so each call
                // delivers one final result.
                target.removeSource(source)
                submitting.value = false
            }
            // Loading results are passed on as well, so observers can show that the request is in
            // progress.
            target.value = resource
            if (resource.status == Status.SUCCESS) resource.data?.let(onSuccess)
        }
        // This returns target rather than source, so callers observe the LiveData the screen
        // already watches.
        return target
    }

    /** Buys the wallet of [purchase]'s offer, paid as [item] says and funded with its balance, then starts the session from it. */
    private fun buyWalletAndStartSession(quoteId: Long, item: PaymentItem, purchase: WalletPurchaseData): LiveData<Resource<Session>> {
        submitting.value = true
        // The wallet is paid for with the item's own payment data, and the session is then paid
        // from the new wallet alone.
        val bought = walletRepository.createWallet(purchase.purchaseId, item.paymentData, purchase.balance, purchase.balance)
        session.addSource(bought) { resource ->
            if (resource.status == Status.LOADING) return@addSource
            session.removeSource(bought)
            val wallet = resource.data
            if (resource.status == Status.SUCCESS && wallet != null) {
                // The start's result flows into the same session LiveData, so observers see the
                // purchase and the start as one result.
                forward(sessionRepository.startSession(quoteId, walletId = wallet.id), session) { sessionEvents.value = ShowLoadingEvent(it.id) }
            } else {
                submitting.value = false
                // A failed purchase becomes a Session error carrying the purchase's message and
                // error, so the confirm actions handle it like a refused payment.
                session.value = Resource.error(resource.message, null, resource.error)
            }
        }
        return session
    }

    private fun walletId(item: PaymentItem?): Long? = (item as? WalletSelectorItem)?.wallet()?.id

    /**
     * Third-party names are the enum names in lower case, so GOOGLEPAY gives "googlepay". A
     * wallet, a wallet purchase or null gives the default PaymentData.
     */
    private fun paymentData(item: PaymentItem?): PaymentData = when (item) {
        is CardMethod -> PaymentData(cardId = item.card.id)
        is GooglePayMethod -> PaymentData(thirdParty = PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(), token = item.token)
        is PaypalMethod -> PaymentData(thirdParty = PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase())
        else -> PaymentData()
    }
}
