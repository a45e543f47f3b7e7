/*
 * Drives a checkout screen that confirms a parking payment from a stored wallet, built on
 * ConfirmPaymentController. bindViews finds the fee and carousel views, updateQuoteView fills in
 * the quote total and fee lines, and proceedWithWalletOnly swaps the payment selector for a
 * one-card wallet carousel whose manage menu can change the funding source or reload the wallet.
 * Reload results come back through handleReloadResult, which pushes the refreshed wallet into
 * paymentSharedViewModel. submitPayment, wired to the confirm button, may first ask for a payment
 * type, then either confirms a wallet top-up fee, requests a payment, or hands off to
 * onConfirmClicked. The extendingSession flag and the shared view model's selected item and
 * current wallet carry state between these paths.
 */
package app.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.viewpager.widget.ViewPager
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getOfferAcceptedCards
import io.parking.core.data.quote.isFullyValidated
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.ChargeOptions
import io.parking.core.data.wallet.Wallet
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.data.wallet.getAllAcceptedOfferPaymentTypes
import io.parking.core.data.wallet.getPaymentSelectorItem
import io.parking.core.ui.widgets.fees.FeeView
import payment.PaymentActions
import payment.PaymentDialogs
import common.BottomSheetBuilder
import format.CurrencyFormatter
import reload.reloadAmountPickerSheet
import checkoutmethod.GooglePayMethod
import checkoutmethod.WalletPurchaseItem
import checkoutmethod.WalletSelectorItem
import preferences.PaymentPreferences
import app.payments.carousel.PaymentCarouselAdapter
import com.passportparking.mobile.parkomaha.R

class ConfirmWalletPaymentScene(args: Bundle) : ConfirmPaymentController(args) {

    /**
     * Built once, so createConfirmClickListener hands out the same instance every time; it always
     * passes confirmButton to submitPayment, whichever view was clicked.
     */
    private val clickListener = View.OnClickListener { submitPayment(confirmButton) }

    /**
     * These views are assigned in bindViews, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var totalFeeContainer: LinearLayout
    private lateinit var totalFee: TextView
    private lateinit var feeView: FeeView
    private lateinit var carouselContainer: LinearLayout
    private lateinit var carousel: ViewPager
    private lateinit var feesDeductionText: TextView

    /**
     * Returns without showing anything when the scene has no activity. Menu rows are matched by
     * their label text, and both the row list and the when branches read the same string
     * resources, so the labels stay in step.
     */
    private fun showManageWalletMenu() {
        val context = activity ?: return

        val menuAlert = BottomSheetBuilder(context)
        val options = arrayOf(
                getString(R.string.update_funding_source),
                getString(R.string.adjust_reload_amount),
        ).asList()

        menuAlert.apply {
            setIcon(R.drawable.money)
            setTitle(resources?.getString(R.string.manage_wallet))
            setHeaderLayout(R.layout.view_setup_wallet_alert)
            setItemLayout(R.layout.view_menu_item_centered)
            setItems(options)

            setOnItemClick { _, position ->
                when (items()[position]) {
                    getString(R.string.update_funding_source) -> {
                        // Acts only when a quote is already loaded. The payment-methods screen is
                        // opened as a session extension, with the wallet's current selector item
                        // and the payment types its offer accepts.
                        viewModel.quoteLiveData().value?.let { quote ->
                            extendingSession = true
                            val currentWallet = paymentSharedViewModel.currentWallet() ?: return@setOnItemClick
                            val selectedPaymentMethod = currentWallet.getPaymentSelectorItem()
                            val validPaymentMethodsForContact = currentWallet.getAllAcceptedOfferPaymentTypes()

                            val onlyWalletAccepted = quote.isWalletOnly()
                            mainNavigationEventHandler.openPaymentMethods(router, this@ConfirmWalletPaymentScene, true, onlyWalletAccepted, selectedPaymentMethod, validPaymentMethodsForContact)
                        }
                    }
                    getString(R.string.adjust_reload_amount) -> {
                        val ctx = activity ?: return@setOnItemClick
                        val currentWallet = paymentSharedViewModel.currentWallet() ?: return@setOnItemClick
                        // The picker callback receives a position, which is used to index the
                        // offer's chargeOptions when reloading.
                        reloadAmountPickerSheet(ctx, { newValue ->
                            reloadWallet(currentWallet, currentWallet.offer.chargeOptions[newValue])
                        }) {
                            val chargeOptions = currentWallet.offer.offerChargeOptions
                            this.options = chargeOptions
                            // Preselects the option whose amount equals the wallet's current
                            // recharge amount; indexOfFirst gives -1 when none matches, e.g.
                            // amounts 10, 20, 50 with a recharge of 25.
                            selectedIndex = chargeOptions.indexOfFirst { option -> option.amount == currentWallet.rechargeAmount }
                        }.show()
                    }
                }
            }
        }.build().show()
    }

    /**
     * Does nothing if the wallet has no payment selector item. The charge amount is the chosen
     * option's value, falling back to the wallet's rechargeAmount when no option was passed, and
     * the result is observed through handleReloadResult.
     */
    private fun reloadWallet(wallet: Wallet, optionSelected: ChargeOptions?) {
        wallet.getPaymentSelectorItem()?.also { selectedPaymentMethod ->
            viewModel.chargeWallet(wallet.id, selectedPaymentMethod,  wallet.autoRecharge,optionSelected?.value ?: wallet.rechargeAmount).reObserve(this) {
                handleReloadResult(it)
            }
        }
    }

    /**
     * LOADING puts the confirm button into its loading state, and both ERROR and SUCCESS take it
     * out. A success carrying a wallet makes that wallet both the selected item and the current
     * wallet, while a success with null data only clears loading.
     */
    private fun handleReloadResult(resource: Resource<Wallet>) {
        when (resource.status) {
            Status.ERROR -> {
                confirmButton.setLoading(false)
                showServerError()
            }
            Status.SUCCESS -> {
                confirmButton.setLoading(false)
                val wallet = resource.data
                wallet?.also {
                    paymentSharedViewModel.selectItem(WalletSelectorItem(it))
                    paymentSharedViewModel.setWallet(it)
                }
            }
            Status.LOADING -> {
                confirmButton.setLoading(true)
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun proceedWithWalletOnly() {
        // Without a current wallet the selector stays as it is and no carousel is built.
        val wallet = paymentSharedViewModel.currentWallet() ?: return
        val offers = listOf(
                PaymentCarouselAdapter.CarouselOffer(
                        wallet.offer.id,
                        "",
                        wallet.offer.currency,
                        wallet.balance,
                        0f,
                        wallet.offer.name,
                        null,
                        wallet.getPaymentSelectorItem(),
                        true
                )
        )

        // Showing carouselContainer here also keeps submitPayment from opening its payment-type
        // prompt, since that prompt needs the container to be GONE.
        paymentSelector.visibility = GONE
        carousel.visibility = VISIBLE

        carouselContainer.visibility = VISIBLE

        feesDeductionText.visibility = VISIBLE

        view?.findViewById<ConstraintLayout>(R.id.manageWalletContainer)?.visibility = VISIBLE
        // The shadow is hidden only while the content sits at the very top (scrollY 0) and is
        // shown at any other offset.
        nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            nestedScrollView.findViewById<View>(R.id.shadow).visibility =  if (scrollY == 0) INVISIBLE else VISIBLE
        })

        // Null when the scene has no view, in which case the carousel padding below is skipped.
        val carouselPadding = view?.resources?.getDimension(R.dimen.padding)?.toInt()

        // With clipToPadding off and side padding set, neighbouring pages can show inside the
        // padded area next to the current card.
        carousel.clipToPadding = false
        carouselPadding?.let { carousel.setPadding(it, 0, carouselPadding, carouselPadding) }
        carousel.pageMargin = carousel.resources.getDimension(R.dimen.page_margin).toInt()

        // The adapter and its click subscription are set up only when an application context is
        // available.
        applicationContext?.let { ctx ->
            carouselAdapter = PaymentCarouselAdapter(ctx)
            carousel.adapter = carouselAdapter
            carouselAdapter?.items = offers

            carouselAdapter?.clicks()?.subscribe {
                // Only MANAGE_WALLET card events are acted on; every other event kind is ignored.
                when(it.kind()) {
                    PaymentCarouselAdapter.WalletCardEvent.CardEventType.MANAGE_WALLET -> {
                        showManageWalletMenu()
                    }
                    else -> Unit
                }
            }
        }

    }

    override fun createConfirmClickListener(): View.OnClickListener {
        return clickListener
    }

    override fun updateQuoteView(quote: Quote, view: View) {
        // Only the first payment option of the quote is used for both the line items and the
        // total.
        val items = quote?.paymentOptions?.firstOrNull()?.items
        val total = quote?.paymentOptions?.firstOrNull()?.total

        // The fee container is shown only when items exist. A null total leaves the total text
        // empty, and the quote actions and details are refreshed either way.
        if (items != null) {
            totalFeeContainer.visibility = VISIBLE
            totalFee.text = total?.let { CurrencyFormatter.formatCurrency(it.toFloat(), quote.currency, activity!!) }
            feeView.setFees(quote.currency, items, null)
        }

        PaymentActions.updateQuoteActions(this, quote, view)
        PaymentActions.updateQuoteDetails(this, quote, view)
    }

    override fun bindViews(view: View) {
        // The parent binds its views first, and the fields of this class must be bound before
        // updateQuoteView, proceedWithWalletOnly or submitPayment touch them.
        super.bindViews(view)
        totalFeeContainer = view.findViewById(R.id.totalFeeContainer)
        totalFee = view.findViewById(R.id.totalFee)

        feeView = view.findViewById(R.id.feeView)
        carouselContainer = view.findViewById(R.id.carouselContainer)
        carousel = view.findViewById(R.id.carousel)
        feesDeductionText = view.findViewById(R.id.feesDeductionText)
    }

    fun submitPayment(view: View) {
        // The prompt runs only when neither the payment selector nor the wallet carousel is
        // showing and the quote is not fully validated, which includes the case of no quote being
        // loaded.
        if (paymentSelector.visibility == GONE &&
                viewModel.quoteLiveData().value?.isFullyValidated() != true &&
                carouselContainer.visibility == GONE
        ) {
            val onlyWalletAccepted = viewModel.quoteLiveData().value?.isWalletOnly() == true
            val paymentTypes = paymentTypesFor(onlyWalletAccepted)
            // For a wallet-only quote when the user already has a card or a linked PayPal account,
            // the session screen opens if a session id exists. The method returns in both cases.
            if (onlyWalletAccepted && (cards.isNotEmpty() || paypalLinked)) {
                viewModel.sessionId()?.let {
                    mainNavigationEventHandler.openSession(router, it.toLong(), this, returnToStart = true)
                }
                return
            } else {
                // paymentTypesFor must return at least one type here, since first() throws on an
                // empty list.
                if (paymentTypes.size < 2) {
                    onPaymentTypeSelected(paymentTypes.first(), true)
                    return
                } else {
                    // With two or more types the method returns right away, and the flow continues
                    // from onPaymentTypeSelected once the user picks a row.
                    activity?.run {
                        BottomSheetBuilder(this).apply {
                            setHeaderLayout(null)
                            setItems(paymentTypes)
                            setOnItemClick { _, position ->
                                onPaymentTypeSelected(items()[position], true)
                            }
                        }.build().show()
                    }
                    return
                }
            }
        }

        val selected = paymentSharedViewModel.selectedItem().value
        val preferences = PaymentPreferences(sharedPreferences)
        // Only a GooglePayMethod counts as the wallet. The flag is saved before any branch, so it
        // persists even if the flow stops early.
        val walletSelected = selected is GooglePayMethod
        preferences.isWalletSelected = walletSelected

        // A positive count sends the flow down the wallet top-up fee path; zero falls through to
        // the direct payment path below.
        val selectedCount = viewModel.selectedCount(selected, extendingSession)
        if (selectedCount > 0) {
            // Unchecked cast, so a positive count requires the selected item to be a
            // WalletSelectorItem; any other type throws ClassCastException.
            val item = selected as WalletSelectorItem
            // The fee comes from the first charge option only, and an offer with no charge options
            // ends the method silently.
            val chargeOptions = item.wallet().offer.chargeOptions.firstOrNull() ?: return
            // For example, 3 selected with a fee of 0.35 gives a total of 1.05, which is then
            // formatted in the offer's currency.
            val totalFee = selectedCount * chargeOptions.fee
            val formattedFee = CurrencyFormatter.formatFee(totalFee, item.wallet().offer.currency, activity!!)

            // A third-party value equal to the lowercase Google Pay enum name, "googlepay", gets a
            // confirm dialog whose action requests a payment for the total fee.
            if(item.wallet()?.thirdParty == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase()) {
                PaymentDialogs.showConfirmDialog(this, formattedFee) {
                    val acceptedCards = item.wallet().offer.acceptedCards
                    val userPurchaseData = WalletPurchaseData(
                        null,
                        "",
                        0L,
                        "",
                        item.wallet().offer.currency,
                        totalFee,
                        0f,
                        "",
                        null,
                        null
                    )
                    // Only the currency and balance fields of the purchase data are read here; the
                    // balance is the total fee, and the country code is upper-cased.
                    requestPayment(userPurchaseData.balance, userPurchaseData.currency, operatorPreferences.countryCode().uppercase(), acceptedCards)
                }
            }

            PaymentDialogs.showConfirmDialog(this, formattedFee) {
                val wallet = paymentSharedViewModel.currentWallet()
                val onlyWalletAccepted = viewModel.quoteLiveData().value?.isWalletOnly()
                // When the quote accepts only the wallet and the wallet has no card, PayPal id or
                // third party set, the wallet is marked pending and the payment-methods screen
                // opens as a session extension instead of confirming.
                if (onlyWalletAccepted == true && wallet != null && wallet.card == null && wallet.paypal_id == null && wallet.thirdParty == null) {
                    viewModel.quoteLiveData().value?.also { quote ->
                        paymentSharedViewModel.setWalletPending(true)
                        extendingSession = true
                        val selectedPaymentMethod = wallet.getPaymentSelectorItem()
                        val validPaymentMethodsForContact = wallet.getAllAcceptedOfferPaymentTypes()

                        val isWalletOnly = quote.isWalletOnly()
                        mainNavigationEventHandler.openPaymentMethods(router, this@ConfirmWalletPaymentScene, true, isWalletOnly, selectedPaymentMethod, validPaymentMethodsForContact)
                    }
                } else {
                    onConfirmClicked(view)
                }
            }
        } else {
            // The safe cast gives null for any other selected item type, so cardType is null as
            // well.
            val purchaseItem = selected as? WalletPurchaseItem
            val cardType = purchaseItem?.purchaseData()?.cardType
            // Anything that is neither a Google Pay purchase item nor a wallet selection goes
            // through the normal confirm flow.
            if (cardType != "googlepay" && !walletSelected) {
                onConfirmClicked(view)
                return
            }

            val acceptedCards = viewModel.quoteLiveData().value?.getOfferAcceptedCards() ?: emptyList()

            // A wallet selection pays the quote's first-option total in the quote currency;
            // otherwise the purchase item's own balance and currency are used.
            val balance = if (walletSelected) viewModel.quoteLiveData().value?.paymentOptions?.firstOrNull()?.total else purchaseItem?.purchaseData()?.balance
            val currency = if (walletSelected) viewModel.quoteLiveData().value?.currency else purchaseItem?.purchaseData()?.currency
            // Both values must be non-null here, because the non-safe casts throw on null.
            requestPayment(balance as Float, currency as String, operatorPreferences.countryCode().uppercase(), acceptedCards)
        }
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        // Inflates without attaching to the container, leaving the attach step to the caller.
        return inflater.inflate(R.layout.view_confirm_wallet_payment, container, false)
    }

    companion object {
        /**
         * Packs the navigation arguments into a Bundle under fixed string keys. The three nullable
         * arguments are written only when non-null, so a missing key marks an absent value rather
         * than a default. The isLorvoTor and fromLorvoTor flags are stored under the quick-park
         * keys, and every key string must match exactly wherever the bundle is read.
         */
        fun createInstance(
            zoneId: Long,
            zoneName: String,
            zoneNumber: String,
            spaceOrLPN: String,
            quoteId: Long,
            sessionId: Long?,
            isLorvoTor: Boolean,
            zoneSmsEnabled: Boolean?,
            fromActiveSessions: Boolean,
            fromLorvoTor: Boolean,
            addedCardId: Long?,
            showMultipleWalletOffers: Boolean,
            locationType: String,
            isCommercialZoneSelected: Boolean
        ): ConfirmWalletPaymentScene {
            val bundle = Bundle().apply {
                putLong("BUNDLE_QUOTE_ID", quoteId)
                putLong("BUNDLE_ZONE_ID", zoneId)
                putString("BUNDLE_ZONE_NAME", zoneName)
                putString("BUNDLE_SPACE_OR_LPN", spaceOrLPN)
                putString("BUNDLE_ZONE_NUMBER", zoneNumber)
                putBoolean("BUNDLE_IS_QUICK_PARK", isLorvoTor)
                putBoolean("BUNDLE_SHOW_MULTIPLE_WALLET_OFFERS", showMultipleWalletOffers)
                putString("BUNDLE_LOCATION_TYPE", locationType)

                addedCardId?.let { id ->
                    putLong("BUNDLE_ADDED_CARD_ID", id)
                }

                zoneSmsEnabled?.let { smsEnabled ->
                    putBoolean("BUNDLE_ZONE_SMS_ENABLED", smsEnabled)
                }

                sessionId?.let { id ->
                    putLong("BUNDLE_SESSION_ID", id)
                }

                putBoolean("BUNDLE_FROM_ACTIVE_SESSIONS", fromActiveSessions)
                putBoolean("BUNDLE_FROM_QUICK_PARK", fromLorvoTor)
                putBoolean("isCommercialZoneSelected", isCommercialZoneSelected)
            }

            return ConfirmWalletPaymentScene(bundle)
        }
    }
}
