/*
 * Lets the user fund a wallet offer tied to a quote, then shows the new balance and moves on to
 * the payment result. Offers arrive through requestWalletOffers, and their callback also stores
 * the quote on this controller, which the Google Pay path needs later. The confirm listener checks
 * for a payment type and a selected wallet, then handlePayment picks a path by payment kind: card
 * and non-zero PayPal ids fund at once, and Google Pay calls requestPayment. A Google Pay result
 * arriving in onActivityResult is tokenized before funding. Every funding call feeds
 * walletObserver, which toggles the spinner and either shows success or marks failure and pops the
 * screen.
 */
package app.payments.wallet

import format.CurrencyFormatter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.checkout.ConfirmPaymentController
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.passportparking.mobile.parkomaha.R
import notification.SnackbarMessage
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.offerAcceptedCards
import io.parking.core.data.quote.offerOptions
import io.parking.core.data.wallet.Wallet
import org.json.JSONException
import org.json.JSONObject
import payment.PaymentItem
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import checkoutmethod.WalletSelectorItem
import java.util.Locale
import device.ActivityContextHelper

/**
 * Reads the "QUOTE_ID" and "FROM_CHECKOUT_CARD_LIST" keys from args, which the Factory below
 * fills.
 */
class FundWalletController(args: Bundle) : WalletSelectionFragment(args) {

    private lateinit var loadingIndicator: ProgressBar
    private lateinit var fundWalletContainer: LinearLayout
    /**
     * Stays null until the offers callback delivers a non-null quote; a Google Pay tap does
     * nothing while it is null.
     */
    private var quote: Quote? = null
    private var screenName: String = "purchase_wallet"
    private lateinit var appBar: View

    /**
     * Returns quietly if the view is already gone, so a late tap after teardown has no effect.
     */
    private val clickListener = View.OnClickListener {
        val view = view ?: return@OnClickListener

        // The payment comes from viewModel.selectedPayment, while the Google Pay completion in
        // onActivityResult reads paymentSharedViewModel.selectedPaymentMethod instead.
        val payment = viewModel.selectedPayment.value
        val wallet = paymentSharedViewModel.selectedWalletItem

        // The selector's own item decides whether the user picked a type, independent of the view
        // model value read above.
        if (paymentSelector.paymentItem == null) {
            enqueueNotification(
                SnackbarMessage.fromText(
                    resources?.getString(R.string.error_payment_type_required)
                        ?: "Please select a valid payment type to continue"
                )
            )
            return@OnClickListener
        }

        // Checked after the payment type, so a tap without one shows the message above.
        if (payment == null || wallet == null) return@OnClickListener

        handlePayment(view, payment, wallet)
    }

    /**
     * Shared by the card, PayPal and Google Pay funding calls, so every funding path ends in the
     * same success or failure handling.
     */
    private val walletObserver = Observer<Resource<Wallet>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                val view = view
                val wallet = resource.data
                // A success with no view or no wallet data is ignored.
                if (view != null && wallet != null) {
                    loadingIndicator.isVisible = false
                    showWalletFunded(view, wallet)
                }
            }
            Status.ERROR -> {
                loadingIndicator.isVisible = false
                // The failure flag goes into the shared model before the pop, so it is already set
                // when this screen leaves.
                purchaseWalletSharedViewModel.failedState.value = true
                popController()
            }
            Status.LOADING -> {
                loadingIndicator.isVisible = true
            }
        }
    }

    override fun getControllerName() = screenName

    override fun getConfirmClickListener(): View.OnClickListener = clickListener

    override fun requestWalletOffers(callback: (offers: List<WalletModels.WalletItem>?, quote: Quote?) -> Unit) {
        // Bundle.getLong returns 0 when "QUOTE_ID" was never put, which happens when create gets a
        // null id.
        viewModel.getOffersForQuote(args.getLong("QUOTE_ID")).observe(this, FundWalletOffersCallback(callback, this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Google Pay payment sheet result
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                // Result codes other than these two, such as a cancelled sheet, fall through with
                // no action.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (data != null) {
                            try {
                                // A missing PaymentData or JSON string makes paymentData null, and
                                // nothing further happens.
                                val paymentData = PaymentData.getFromIntent(data)?.toJson()?.let {
                                    JSONObject(it)
                                }
                                if (paymentData != null) {
                                    // Reads paymentMethodData.tokenizationData.token; a missing
                                    // key throws JSONException, which the catch below turns into a
                                    // payment-failed error.
                                    val token: String =
                                        paymentData.getJSONObject("paymentMethodData").getJSONObject("tokenizationData")
                                            .getString("token")

                                    // Funding starts only once tokenize emits, and it uses the
                                    // shared selected method and wallet at that moment rather than
                                    // the values from the tap.
                                    paymentSharedViewModel.tokenize(token).subscribe {
                                        val view = view
                                        val payment = paymentSharedViewModel.selectedPaymentMethod.value
                                        val wallet = paymentSharedViewModel.selectedWalletItem

                                        if (view != null && payment != null && wallet != null) {
                                            showLoading(view)
                                            // Passes the wallet's cost as both amount arguments.
                                            viewModel.fund(wallet.id, payment, wallet.cost, wallet.cost)
                                                .observe(this, walletObserver)
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                showError(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
                            }
                        }
                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        showError(ConfirmPaymentController.PaymentErrorType.PAYMENT_FAILED.errorString)
                    }
                }
            }
        }
    }

    /**
     * The lateinit views are bound here, so none of the methods that use them may run before this.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        loadingIndicator = view.findViewById(R.id.loading)
        fundWalletContainer = view.findViewById(R.id.fundWalletContainer)
        paymentSelector = view.findViewById(R.id.paymentSelector)
        confirmButton = view.findViewById(R.id.confirmButton)
        appBar = view.findViewById(R.id.appBar)
        appBar.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = ""
        // Relabels the inherited selector as the funding source.
        paymentSelector.findViewById<TextView>(R.id.paymentTypeLabel).text = getString(R.string.funding_source)
    }

    /**
     * Only initialEscrowHoldAmount is shown here; lowestOfferAmount is not read.
     */
    override fun updatePaymentView(view: View, currencyCode: String, lowestOfferAmount: Float?, initialEscrowHoldAmount: Float) {
        fundWalletContainer.isVisible = true

        // activity!! throws if the controller is detached when this runs.
        val balance = CurrencyFormatter.format(initialEscrowHoldAmount, currencyCode, activity!!)
        val text = resources?.getString(R.string.wallet_text, balance)

        view.findViewById<TextView>(R.id.walletFunded).text = balance
        view.findViewById<TextView>(R.id.walletText).text = text

        val fundWalletText = view.findViewById<TextView>(R.id.fundWalletText)
        fundWalletText.text = resources?.getString(R.string.wallet_fund)

        // confirmButton.button may be null, in which case the label is left unchanged.
        confirmButton.button?.text = resources?.getString(R.string.wallet_fund_confirm)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(
            R.layout.view_new_wallet_only, container, false
        )
    }

    override fun onWalletItemsLoaded(view: View, walletItems: List<WalletModels.WalletItem>) {
    }

    private fun setQuote(quote: Quote?) {
        this.quote = quote
    }

    /**
     * Hides the selector, buttons, app bar and form so only the loading state remains while
     * funding runs.
     */
    private fun showLoading(view: View) {
        confirmButton.setLoading(true)
        paymentSelector.visibility = View.GONE
        confirmButton.visibility = View.INVISIBLE
        appBar.visibility = View.INVISIBLE
        fundWalletContainer.visibility = View.GONE
    }

    /**
     * Reveals the success image and the funded line, then formats the wallet balance in the
     * offer's currency.
     */
    private fun showWalletFunded(view: View, wallet: Wallet) {
        view.findViewById<View>(R.id.successImage).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.walletFunded).visibility = View.VISIBLE

        val amount = wallet.balance
        val currency = wallet.offer.currency
        val balance = CurrencyFormatter.format(amount, currency, activity!!)

        view.findViewById<TextView>(R.id.balance).text = balance
        view.findViewById<TextView>(R.id.walletFunded).text = resources?.getString(R.string.wallet_funded, balance)

        // Tells the shared model the flow began from the checkout card list when the factory flag
        // was true.
        if (args.getBoolean("FROM_CHECKOUT_CARD_LIST", false)) {
            paymentSharedViewModel.setCardListFlag(true)
        }

        // A 2000 ms delay on the main thread keeps the success state visible before leaving; a
        // screen closed in the meantime does not navigate.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isBeingDestroyed && !isDestroyed) navigateAfterFunding()
            // the quote's checkout, open now, pays from the new wallet
            paymentSharedViewModel.setWallet(wallet)
            paymentSharedViewModel.selectItem(WalletSelectorItem(wallet))
        }, 2000)
    }

    /**
     * Fills the result screen's arguments with fallbacks: no zone gives id 0 and empty name and
     * number, and the space number falls back to the vehicle's plate, then to "".
     */
    private fun navigateAfterFunding() {
        val quoteId = args.getLong("QUOTE_ID")
        val zone = purchaseWalletSharedViewModel.zone
        val zoneId = zone?.id ?: 0
        val zoneName = zone?.name ?: ""
        val zoneNumber = zone?.number ?: ""
        // For example, with no space and a plate "ABC123", spaceNumber becomes "ABC123".
        val spaceNumber = purchaseWalletSharedViewModel.space?.number ?: purchaseWalletSharedViewModel.vehicle?.licensePlateNumber ?: ""
        // A null skipReceipt counts as true, so the receipt is skipped by default.
        val skipReceipt = purchaseWalletSharedViewModel.skipReceipt ?: true

        val deviceInfo = ActivityContextHelper(activity!!).getDeviceInfo()

        navigationHandler.navigateToPaymentResult(
            router,
            quoteId,
            null,
            zoneId = zoneId,
            zoneName = zoneName,
            spaceNumber = spaceNumber,
            zoneNumber = zoneNumber,
            skipReceipt = skipReceipt,
            deviceInfo = deviceInfo,
            offerPurchase = true
        )
        // Pops this screen after the result screen has been pushed.
        popController()
    }

    private fun handlePayment(
        view: View,
        payment: PaymentItem,
        wallet: WalletModels.WalletItem
    ) {
        // Picks a funding path by the concrete payment type; any other type shows a server error
        // and leaves.
        when (payment) {
            is GooglePayMethod -> {
                val quote = quote
                if (quote != null) {
                    val acceptedCards = quote.offerAcceptedCards
                    // Uses the first offer's initial charge, or 20 when it is missing; for a first
                    // offer with no initialCharge, 20 is requested in the quote's currency.
                    val offerAmount = quote.offerOptions.first().offer?.initialCharge?.value ?: 20f
                    // Funding for this path continues only after the Google Pay result is
                    // tokenized in onActivityResult.
                    requestPayment(
                        offerAmount, quote.currency, preferences.countryCode.uppercase(Locale.ROOT), acceptedCards
                    )
                }
            }
            is CardMethod -> {
                showLoading(view)
                viewModel.fund(wallet.id, payment, wallet.cost, wallet.cost).observe(this, walletObserver)
            }
            is PaypalMethod -> {
                // A zero PayPal id sends the user to the payment screen instead of funding.
                if (payment.paypalId != 0L) {
                    showLoading(view)
                    viewModel.fund(wallet.id, payment, wallet.cost, wallet.cost).observe(this, walletObserver)
                } else {
                    // quote may still be null here, in which case a null id is passed.
                    navigationHandler.navigateToPayment(router, quote?.id, isWalletOffer = true, isWalletOnly = true)
                }
            }
            else -> {
                showServerError()
                popController()
            }
        }
    }

    /**
     * Besides mapping offers, this stores the quote on the controller as a side effect. The
     * GooglePayMethod branch depends on that.
     */
    private class FundWalletOffersCallback constructor(
        private val callback: (offers: List<WalletModels.WalletItem>?, quote: Quote?) -> Unit,
        private val controller: FundWalletController
    ) : (Quote?) -> Unit {

        /**
         * Calls back with the mapped items, or with null items when the quote is null, and always
         * passes the quote itself.
         */
        override fun invoke(quote: Quote?) {
            toWalletItems(quote)?.let {
                callback(it, quote)
            } ?: run {
                callback(null, quote)
            }
        }

        private fun toWalletItems(quote: Quote?): List<WalletModels.WalletItem>? {
            if (null == quote) {
                return null
            }

            // Only a non-null quote is stored, so a null result leaves any earlier quote in place.
            controller.setQuote(quote)
            val offers = quote.offerOptions

            // Options without an offer are dropped, a missing cost becomes 0, and each item
            // carries the payment currently selected in the view model.
            return offers.mapNotNull {
                it.offer?.let { offer ->
                    WalletModels.WalletItem(
                        offer.id,
                        PaymentOption.PaymentOptionKeys.OFFER.name,
                        quote.currency,
                        it.offerBalance,
                        it.offerCost ?: 0f,
                        offer.name,
                        null,
                        controller.viewModel.selectedPayment.value
                    )
                }
            }
        }
    }

    companion object Factory {
        /**
         * A null quoteId leaves "QUOTE_ID" out, so later reads get 0.
         */
        fun create(quoteId: Long?, fromCheckoutCardList: Boolean): FundWalletController {
            val args = Bundle()
            quoteId?.let {
                args.putLong("QUOTE_ID", it)
            }
            args.putBoolean("FROM_CHECKOUT_CARD_LIST", fromCheckoutCardList)
            return FundWalletController(args)
        }
    }
}
