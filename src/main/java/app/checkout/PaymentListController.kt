/*
 * Shows the user's saved cards and wallets for checkout and records the chosen payment method in
 * an activity-scoped shared view model before closing the screen. Setup runs in order:
 * initPayments binds the activity-scoped view models, then onAttach sets the zone, consumes a
 * pending close request and builds the toolbar, adapter and list. Wallet and card loads are merged
 * into one status stream, and the list is filled only after two successful emissions. The toolbar
 * add button routes to add-card, add-wallet or an options sheet, and the sheet's choice returns
 * through a shared view model.
 */
package app.checkout

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.payment.ui.BasePaymentController
import bottomsheet.BottomSheetOptionsDialog
import bottomsheet.BottomSheetOptionsViewModel
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import checkoutmethod.WalletSelectorItem
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.isExpired
import io.parking.core.data.reObserve
import io.parking.core.data.wallet.Wallet
import app.ui.binding.ViewCheckoutPaymentListBinding
import io.parking.core.ui.widgets.StatusViews
import java.util.ArrayList
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import payment.PaymentItem
import extensions.plusAssign
import scroll.ToolbarScrollListener
import viewbinding.ViewBindingDelegateFactory

class PaymentListController(args: Bundle) : BasePaymentController(args), StatusViews.RefreshHandler {

    companion object {
        private const val ZONE_ID_KEY = "ZONE_ID"
        private const val QUOTE_ID_KEY = "QUOTE_ID"
        private const val PAYMENT_OPTIONS_KEY = "PAYMENT_OPTIONS"
        private const val WALLET_USERS_KEY = "USER_WALLETS"
        private const val WALLET_FLAGS_KEY = "WALLET_FLAGS"
        private const val SELECTED_METHOD_KEY = "SELECTED_METHOD"
        private const val FROM_PURCHASE_WALLET_KEY = "FROM_PURCHASE_WALLET"

        /**
         * Builds the argument bundle. The payment option list is stored only when it is non-null.
         * The wallet id and flag arrays are stored even when null, so later reads with
         * getLongArray or getBooleanArray return null rather than an empty list.
         */
        fun newInstance(
            zoneId: Long,
            quoteId: Long,
            paymentOptions: List<String>?,
            validWalletIds: List<Long>?,
            walletRefillerAllowedForZone: List<Boolean>?,
            selectedMethod: PaymentItem?,
            walletPurchasePayment: Boolean
        ) : PaymentListController {
            val args = Bundle().also {
                it.putLong(ZONE_ID_KEY, zoneId)
                it.putLong(QUOTE_ID_KEY, quoteId)
                paymentOptions?.let { options -> it.putStringArrayList(PAYMENT_OPTIONS_KEY, ArrayList(options)) }
                it.putLongArray(WALLET_USERS_KEY, validWalletIds?.toLongArray())
                it.putBooleanArray(WALLET_FLAGS_KEY, walletRefillerAllowedForZone?.toBooleanArray())
                it.putParcelable(SELECTED_METHOD_KEY, selectedMethod)
                it.putBoolean(FROM_PURCHASE_WALLET_KEY, walletPurchasePayment)
            }
            return PaymentListController(args)
        }
    }

    val binding by ViewBindingDelegateFactory.create(this, ViewCheckoutPaymentListBinding::bind)
    /**
     * The label string resource ids double as selection ids: onBottomSheetOptionSelected matches
     * R.string.credit_card and R.string.prefunded_wallet against these same values.
     */
    private val bottomSheetOptions = arrayListOf(
    BottomSheetOptionsDialog.OptionItem(R.drawable.ic_creditcard, R.string.credit_card),
    BottomSheetOptionsDialog.OptionItem(R.drawable.ic_wallet, R.string.prefunded_wallet)
    )

    @Inject
    lateinit var viewModel: PaymentListViewModel

    private lateinit var bottomSheetOptionsViewModel: BottomSheetOptionsViewModel

    private lateinit var paymentSharedViewModel: PaymentSharedViewModel

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    private lateinit var adapter: PaymentMethodAdapter

    /**
     * A single observer instance is kept as a field, so every call to observeViewModels hands
     * reObserve the same object.
     */
    private val statusObserver = Observer<Resource<Any>> {
        onStatusChanged(it)
    }

    private val bottomSheetObserver = Observer<Int> {
        onBottomSheetOptionSelected(it)
    }

    private var screenName = "select_payment"

    override fun getControllerName(): String {
        return screenName
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // The title is shown only when the screen was opened from the wallet-purchase flow.
        binding.title.visibility = if (args.getBoolean(FROM_PURCHASE_WALLET_KEY)) View.VISIBLE else View.GONE
        viewModel.setZoneId(args.getLong(ZONE_ID_KEY))
        bottomSheetOptionsViewModel.getSelectedOption().observe(this, bottomSheetObserver)
        // The close request is cleared before popping, so it is acted on once and is not seen
        // again on the next attach.
        if (paymentSharedViewModel.isCloseRequested()) {
            paymentSharedViewModel.setCloseRequested(false)
            popController()
        }
        setUpToolbar(view)
        setUpContent()
        setUpRecycler(view)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View = inflater.inflate(R.layout.view_checkout_payment_list, container, false)

    override fun handleBackPress() {
        popController()
    }

    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)

        // Both view models are taken from the activity's ViewModelProvider, so they are shared
        // with other controllers in the same activity. Without an attached activity the method
        // throws. Because these lateinit fields are read in onAttach, this method must run first.
        activity?.let {activity ->
            bottomSheetOptionsViewModel = ViewModelProvider(activity as FragmentActivity).get(BottomSheetOptionsViewModel::class.java) ?: throw Exception("Invalid Activity")
            paymentSharedViewModel = ViewModelProvider(activity as FragmentActivity, viewModelFactory).get(PaymentSharedViewModel::class.java) ?: throw Exception("Invalid Activity")
        } ?: throw Exception("Invalid Activity")
    }

    /**
     * Adds the add-payment-method action to the cleared menu and tints its icon with the accent
     * colour.
     */
    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        val item = toolbar.menu.findItem(R.id.action_add_payment_method)
        val icon = item.getIcon()
        icon?.setTint(ContextCompat.getColor(activity as Context, R.color.colorAccent))
        toolbar.setOnMenuItemClickListener { onMenuItemClick(it) }
    }

    /**
     * Called from the error view's retry. It rebuilds the merged live data, which also resets the
     * success counter.
     */
    override fun onRefresh() {
        observeViewModels()
    }

    private fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_add_payment_method -> {
                // In the wallet-purchase flow, adding always means adding a card. Otherwise the
                // action depends on the zone's payment options.
                if (args.getBoolean(FROM_PURCHASE_WALLET_KEY)) {
                    showAddCardScreen()
                } else {
                    val paymentOptions = args.getStringArrayList(PAYMENT_OPTIONS_KEY)

                    paymentOptions?.let {
                        // Options are matched as lowercase enum names. For example, a list holding
                        // only "offer" gives walletEnabled false and walletOrOfferEnabled true;
                        // cardsEnabled is true if any PaymentOptionCreditCards name appears in the
                        // list.
                        val walletEnabled = PaymentOption.PaymentOptionKeys.WALLET.name.lowercase() in it
                        val walletOrOfferEnabled = PaymentOption.PaymentOptionKeys.OFFER.name.lowercase() in it
                                || walletEnabled
                        val cardsEnabled = PaymentOption.PaymentOptionCreditCards.values().any { card ->
                            card.name.lowercase() in it
                        }
                        // getPaymentAction turns the three flags into one PaymentAction, and each
                        // action maps to a single screen, sheet or error.
                        when (getPaymentAction(walletEnabled, walletOrOfferEnabled, cardsEnabled)) {
                            PaymentAction.ADD_CARD -> showAddCardScreen()
                            PaymentAction.ADD_WALLET -> showAddWalletScreen()
                            PaymentAction.SHOW_OPTIONS -> showOptionsSheet(bottomSheetOptions)
                            PaymentAction.SHOW_ERROR -> showError(R.string.existing_wallet_error)
                        }
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // The add action is reported as handled even when the options list is null and nothing is
        // shown.
        return true
    }

    private fun setUpContent() {
        observeViewModels()
        adapter = PaymentMethodAdapter(
            activity as Context,
            args.getParcelable(SELECTED_METHOD_KEY)
        )
        // Clicks on usable items record the choice in the shared view model and pop back to
        // checkout. Clicks on unusable items open a details screen instead of selecting them.
        disposables += adapter.itemClicks()
            .subscribe { item ->
                when (item.type) {
                    PaymentMethodAdapter.MethodItem.Type.CARD -> {
                        val card = item.data as Card
                        // An expired card is never selected. The user is sent to its details
                        // screen.
                        if (card.isExpired()) {
                            navigationHandler.openCardDetails(router, card.id)
                        } else {
                            paymentSharedViewModel.setSelectedCard(card)
                            paymentSharedViewModel.setPaymentMethod(CardMethod(card))
                            popController()
                        }
                    }
                    PaymentMethodAdapter.MethodItem.Type.WALLET -> {
                        val wallet = item.data as Wallet
                        // A wallet carrying an adapter warning opens its details rather than being
                        // selected.
                        if (item.warning != null) navigationHandler.openWalletDetails(router, wallet.id)
                        else {
                            paymentSharedViewModel.setSelectedWallet(wallet)
                            paymentSharedViewModel.setPaymentMethod(WalletSelectorItem(wallet))
                            popController()
                        }
                    }
                    PaymentMethodAdapter.MethodItem.Type.PAYPAL -> {
                        // PayPal and Google Pay set only the payment method; no selected card or
                        // wallet is stored for them.
                        paymentSharedViewModel.setPaymentMethod(PaypalMethod(0L))
                        popController()
                    }
                    PaymentMethodAdapter.MethodItem.Type.GOOGLEPAY -> {
                        paymentSharedViewModel.setPaymentMethod(GooglePayMethod(""))
                        popController()
                    }
                    else -> {}
                }
            }


        adapter.setWalletFlags(args.getBooleanArray(WALLET_FLAGS_KEY)?.toList())
        adapter.setPaymentOptions(args.getStringArrayList(PAYMENT_OPTIONS_KEY))
        adapter.setUserWallets(args.getLongArray(WALLET_USERS_KEY)?.toList())
        viewModel.getZone().observe(this) {
            if (it?.data != null) adapter.setZone(it.data)
        }

        if (args.getBoolean(FROM_PURCHASE_WALLET_KEY)) {
            val paymentOptions = args.getStringArrayList(PAYMENT_OPTIONS_KEY)
            // The PayPal row is enabled when the lowercase name of the PAYPAL type appears in the
            // option list, and disabled when the list is null.
            adapter.setPaypalEnabled(paymentOptions?.contains(PaymentMethodAdapter.MethodItem.Type.PAYPAL.toString().lowercase()) ?: false)
        } else {
            // Outside the wallet-purchase flow, PayPal depends on the user having a paypalId.
            // Loading and error emissions are ignored, so the flag changes only on SUCCESS.
            viewModel.getUser(true).observe(this) {
                if (it.status != Status.SUCCESS) return@observe
                adapter.setPaypalEnabled(it.data?.paypalId != null)
            }
        }
    }

    private fun setUpRecycler(view: View) {
        binding.recycler.also {
            with(it) {
                adapter = this@PaymentListController.adapter
                layoutManager = LinearLayoutManager(activity)
                // The empty view doubles as the loading and error display driven by
                // onStatusChanged.
                setEmptyView(binding.paymentEmptyView)
                addOnScrollListener(
                    ToolbarScrollListener(
                        binding.toolbar,
                        activity as Activity
                    )
                )
            }
        }
    }

    private fun setUpToolbar(view: View) {
        setupToolbar(
            toolbar = binding.toolbar
        )
    }

    // Merges the wallet and card loads; the status observer shows content once both have succeeded.
    private fun observeViewModels() {
        // Reset so that a refresh needs two fresh SUCCESS emissions before the list is filled
        // again.
        successCount = 0

        val combinedLiveData = MediatorLiveData<Resource<Any>>().apply {
            addSource(viewModel.getWallets()) { resource ->
                resource?.let {
                    // The list data is kept in fields and only the status is forwarded, so
                    // onStatusChanged reads cards and wallets from these fields. They are assigned
                    // before value is set, so both are initialised by the time the counter reaches
                    // two.
                    wallets = it.data ?: listOf()
                    value = Resource(it.status, null, null, null)
                } ?: run { value = null }
            }
            addSource(viewModel.getCards()) { resource ->
                resource?.let {
                    cards = it.data ?: listOf()
                    value = Resource(it.status, null, null, null)
                } ?: run { value = null }
            }
        }
        combinedLiveData.reObserve(this, statusObserver)
    }

    private fun showAddCardScreen() {
        navigationHandler.openAddCard(
            router
        )
    }

    private fun showAddWalletScreen() {
        navigationHandler.openAddWallet(
            router,
            args.getLong(QUOTE_ID_KEY),
            this,
            showPaypal = true
        )
    }

    private fun showOptionsSheet(items: ArrayList<BottomSheetOptionsDialog.OptionItem>) {
        // Shows the sheet on the activity's support fragment manager. The selection comes back
        // through bottomSheetOptionsViewModel, which onAttach observes.
        with(BottomSheetOptionsDialog) {
            newInstance(
                items
            ).show((activity as AppCompatActivity).supportFragmentManager, "bottom sheet")
        }
    }

    private lateinit var cards: List<Card>
    private lateinit var wallets: List<Wallet>
    private var successCount = 0
    /**
     * Reacts to the merged status. An ERROR from either source switches the empty view to an error
     * state with a retry handler and clears only the card list.
     */
    private fun onStatusChanged(resource: Resource<*>?) {
        when (resource?.status) {
            Status.ERROR -> {
                showError(R.string.error_cards_list_load)
                adapter.setCards(listOf())
                binding.paymentEmptyView.setState(StatusViews.State.ERROR)
                binding.paymentEmptyView.setEmptyContent(resources?.getString(R.string.payments), ContextCompat.getDrawable(activity as Context, R.drawable.cards))
                binding.paymentEmptyView.setRefreshHandler(this)
            }
            Status.LOADING -> binding.paymentEmptyView.setState(StatusViews.State.LOADING)
            Status.SUCCESS -> {
                // The counter counts SUCCESS emissions from both sources together. Wallets
                // succeeding gives 1 and nothing is shown; cards succeeding then gives 2, and both
                // lists are handed to the adapter. Any later SUCCESS refreshes the adapter again.
                successCount++
                if (successCount > 1) {
                    binding.paymentEmptyView.setState(StatusViews.State.SUCCESS_LOAD)
                    adapter.setCards(cards)
                    adapter.setWallets(wallets)
                }
            }
            else -> {}
        }
    }

    /**
     * Result of getPaymentAction, mapped in onMenuItemClick to add-card, add-wallet, the options
     * sheet or an existing-wallet error.
     */
    internal enum class PaymentAction {
        ADD_CARD,
        ADD_WALLET,
        SHOW_OPTIONS,
        SHOW_ERROR
    }

    /**
     * The id is the label resource of the chosen sheet item. Null or any other id does nothing.
     */
    private fun onBottomSheetOptionSelected(id: Int?) {
        when (id) {
            R.string.credit_card -> showAddCardScreen()
            R.string.prefunded_wallet -> showAddWalletScreen()
        }
    }
}
