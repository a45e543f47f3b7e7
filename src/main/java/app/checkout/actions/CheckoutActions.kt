package app.checkout.actions

import android.view.View
import app.checkout.ConfirmPaymentController
import checkoutmethod.CardMethod
import checkoutmethod.WalletSelectorItem
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import payment.PaymentItem

// The confirm-and-pay screen's actions.

/** The quote is shown: the screen leaves its loading state. */
fun ConfirmPaymentController.showQuoteDetails(quote: Quote) {
    viewModel.loading.value = false
}

/**
 * A chosen card or wallet becomes the shared selection that the other payment screens read. A
 * wallet chosen for a wallet-only quote is shown in the wallet card, and confirming pays with it.
 */
fun ConfirmPaymentController.handlePaymentItem(item: PaymentItem) {
    when (item) {
        is CardMethod -> paymentSharedViewModel.selectCard(item.card)
        is WalletSelectorItem -> {
            paymentSharedViewModel.selectWallet(item.wallet())
            if (viewModel.quote.value?.isWalletOnly() == true) proceedWithWalletOnly()
        }
    }
}

/** Starts the session of the quote with [item]; a refused payment shows why. */
fun ConfirmPaymentController.confirmSession(item: PaymentItem?) {
    val quote = viewModel.quote.value ?: return
    analytics.logEvent("create_session_confirm_pay")
    viewModel.createSession(quote.id, item).reObserve(this) { resource ->
        if (resource.status == Status.ERROR) showPaymentError(resource)
    }
}

/** Pays the quote [quote] onto the session [sessionId] with the item in the payment selector. */
fun ConfirmPaymentController.confirmExtension(sessionId: Long, quote: Quote, type: String?, token: String?, view: View) {
    viewModel.extendSession(sessionId, quote.id, paymentSelector.getPaymentItem()).reObserve(this, extendSessionObserver)
}

/** The quote can no longer be paid: the opening screen is told, and the user sees why. */
fun ConfirmPaymentController.handleQuoteExpired() {
    confirmPaymentSharedViewModel.notifyQuoteExpired(viewModel.quote.value)
    showError(ConfirmPaymentController.PaymentErrorType.QUOTE_EXPIRED.errorString)
}

/** Back to the parking details, which lie under this screen. */
fun ConfirmPaymentController.editParking() {
    popController()
}

/** Does nothing: the redeem button is not shown. */
fun ConfirmPaymentController.openRedeem() {
}

private fun ConfirmPaymentController.showPaymentError(resource: Resource<Session>) {
    val type = ConfirmPaymentController.PaymentErrorType.values().firstOrNull { it.errorType == resource.message }
    when (type) {
        ConfirmPaymentController.PaymentErrorType.QUOTE_EXPIRED -> handleQuoteExpired()
        null -> showError(R.string.error_payment_failed)
        else -> showError(type.errorString)
    }
}
