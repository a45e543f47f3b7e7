package app.checkout

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.quote.Quote
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The outcome of the confirm-and-pay screen for the screen that opened it (create session, add
 * time): one for the app, so that the screens that inject it and those that take it from their
 * activity share it.
 */
@Singleton
class ConfirmPaymentSharedViewModel @Inject constructor() : ViewModel() {
    enum class PaymentStatus { SUCCESS, ERROR, QUOTE_EXPIRED }

    enum class Screen { CREATE_SESSION_SCREEN, ADD_TIME_SCREEN }

    private val status = MutableLiveData<PaymentStatus>()
    private val sessionId = MutableLiveData<Long?>()
    private var screen: Screen? = null
    private var expiredQuote: Quote? = null
    var pendingSessionId: Long? = null
        private set
    /** The next screen shows the new session loading. */
    var showLoading = false
        private set
    var walletSessionId: Long? = null
        private set

    fun paymentStatus(): LiveData<PaymentStatus> = status

    /** The session that the last payment started or extended. */
    fun activeSessionId(): LiveData<Long?> = sessionId

    fun setCurrentScreen(value: Screen) {
        screen = value
    }

    fun setScreen(value: Screen) = setCurrentScreen(value)

    fun navigateTo(value: Screen) = setCurrentScreen(value)

    fun currentScreen(): Screen? = screen

    /** The quote that expired, for the opening screen to ask for a new one. */
    fun stagedQuote(): Quote? = expiredQuote

    fun setSessionId(id: Long?) {
        sessionId.value = id
    }

    /** A session was started and is still being set up. */
    fun setPendingSessionId(id: Long?) {
        pendingSessionId = id
        sessionId.value = id
    }

    fun setWalletSessionId(id: Long?) {
        walletSessionId = id
    }

    /** The payment ended: paid, with [showLoading] while the new session loads, or failed ([showError]). */
    fun notifyResult(showLoading: Boolean = false, showError: Boolean = false) {
        this.showLoading = showLoading
        status.value = if (showError) PaymentStatus.ERROR else PaymentStatus.SUCCESS
    }

    fun notifyQuoteExpired(quote: Quote?) {
        expiredQuote = quote
        status.value = PaymentStatus.QUOTE_EXPIRED
    }

    fun reset() {
        status.value = null
    }
}
