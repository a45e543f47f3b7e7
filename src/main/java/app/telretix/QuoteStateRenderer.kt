/*
 * Renders the quote-received state on the create-session screen: it logs which results arrived,
 * shows the total, stops the park button's loading state and picks a payment prompt.
 * showQuotesReceivedState starts an asynchronous isReadyToPay check with the cards accepted by the
 * quote and by its offers. When that check completes, showWalletRequiredSheet opens a wallet-setup
 * bottom sheet or falls through to showPaymentOptions.
 */
package app.telretix

import android.content.Context
import android.view.ViewGroup
import androidx.core.os.bundleOf
import app.checkout.ConfirmPaymentSharedViewModel
import com.passportparking.mobile.parkomaha.R
import createsession.CreateSessionViewModel.CreateSessionState
import createsession.ParkingScreen
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.acceptedCards
import io.parking.core.data.quote.acceptedPaymentMethods
import io.parking.core.data.quote.allAcceptedOfferPaymentTypes
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.quote.offerAcceptedCards
import io.parking.core.data.quote.offerOptions
import io.parking.core.ui.widgets.LoadingButton
import java.util.Locale
import scenes.Scene
import sessionquote.showPaymentOptions
import sessionquote.showQuoteTotal
import common.BottomSheetBuilder
import format.CurrencyFormatter

fun showWalletRequiredSheet(screen: ParkingScreen, state: CreateSessionState, quote: Quote) {
    // A quote without accepted payment methods shows neither the sheet nor the payment options.
    quote.acceptedPaymentMethods?.let { allowedPaymentTypes ->
        val isWalletEnabled = allowedPaymentTypes.contains(PaymentOption.PaymentOptionKeys.WALLET.name.lowercase(Locale.ROOT))
        val isAtLeastOnePaymentTypeEnabled = PaymentOption.PaymentOptionCreditCards.values().any { cardName ->
            allowedPaymentTypes.contains(cardName.name.lowercase(Locale.ROOT))
        }
        if (quote.isWalletOnly() && !isWalletEnabled) {
            // Without an activity, nothing is shown, and there is no fallback to the payment
            // options.
            screen.activity()?.let { context ->
                val paymentOptionLabel = screen.viewModel().walletPaymentLabel(screen.activity() as Context)
                // first() throws if the quote has no offer options; a missing offer or initial
                // charge falls back to 20F.
                val initCharge: Float = quote.offerOptions.first().offer?.initialCharge?.value ?: 20F
                val initChargeLabel: String = CurrencyFormatter.format(initCharge, quote.currency, screen.activity() as Context)

                val bottomSheetBuilder = BottomSheetBuilder(context)
                val body = screen.resources()?.getString(R.string.wallet_required_body, screen.getString(R.string.app_name), initChargeLabel, paymentOptionLabel)
                val options = screen.toPaymentTypes(quote.allAcceptedOfferPaymentTypes)

                bottomSheetBuilder.run {
                    setTitle(screen.resources()?.getString(R.string.wallet_required))
                    setBody(body)
                    setChoiceText(screen.resources()?.getString(R.string.wallet_setup_choice_text))
                    setHeaderLayout(R.layout.view_setup_wallet_alert)
                    setItemLayout(R.layout.view_menu_item_centered)
                    setOptions(options)
                    // which indexes the builder's own option list. The tracker is filled from the
                    // state captured when the sheet was built, before the choice is passed on.
                    setOnOptionSelected { _, which ->
                        screen.sessionTracker().run {
                            setZone(state.zone())
                            setSpace(state.space())
                            setVehicle(state.vehicle())
                            setEnabled(state.zoneDetails()?.isEnabled)
                        }
                        screen.onPaymentOptionSelected(bottomSheetBuilder.getOptions()[which], quote.isWalletOnly())
                    }
                    build().show()
                }
            }

        } else {
            showPaymentOptions(screen, state)
        }
    }
}

/**
 * Analytics records whether a quote and a rate were present; the rest of the method still expects
 * a quote.
 */
fun showQuotesReceivedState(screen: ParkingScreen, state: CreateSessionState) {
    val bundle = bundleOf(
        "quote_available" to (state.quote() != null),
        "rate_available" to (state.rate() != null)
    )

    screen.analytics().track("create_session_quote_received", bundle)
    screen.sharedViewModel().setScreen(ConfirmPaymentSharedViewModel.Screen.CREATE_SESSION_SCREEN)
    val scene = Scene.of(screen.binding().sceneContainer)
    state.quote()?.let { quote ->
        screen.isReadyToPay(quote.acceptedCards + quote.offerAcceptedCards).addOnCompleteListener {
                showWalletRequiredSheet(screen, state, quote)
        }
    }

    // Unlike the let above, this asserts a quote exists; the total falls back to 0 when there are
    // no payment options.
    val paymentOption = state.quote()!!.paymentOptions?.firstOrNull()
    val total = paymentOption?.total ?: 0F
    showQuoteTotal(screen, total, scene)
    // Returning false leaves touches unconsumed, so they pass through; this replaces any earlier
    // touch listener on the container.
    scene?.container()?.findViewById<ViewGroup>(R.id.durationSelectionContainer)?.setOnTouchListener { _, _ -> false }
    scene?.container()?.findViewById<LoadingButton>(R.id.parkButton)?.setLoading(false)
}
