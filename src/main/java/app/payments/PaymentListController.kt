/*
 * Lists the user's saved cards, wallets, PayPal account and Google Pay option in a recycler, and
 * reacts to taps in one of three ways: in the wallet-edit flow it picks a funding source, during
 * onboarding it picks a card, and otherwise it opens the item's detail screen. Launch flags travel
 * in the args Bundle built by newInstance and are re-read on every click, so one controller class
 * serves all three flows. Data comes from PaymentListViewModel's state LiveData, whose cards,
 * wallets and user loads are combined by stateObserver into the adapter and the status views.
 * Activity-scoped shared view models carry the chosen method and the reload requests between this
 * screen and others in the same activity.
 */
package app.payments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import analytics.Analytics
import app.checkout.PaymentSharedViewModel
import extensions.addDisposable
import extensions.setCollapsingEnabled
import navigation.MainNavigationEventHandler
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import payment.PaymentItem
import app.payment.ui.BasePaymentController
import viewbinding.viewBinding
import common.BottomSheetBuilder
import app.wallet.SharedEditWalletViewModel
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.wallet.Wallet
import io.parking.core.databinding.ViewPaymentListBinding
import io.parking.core.ui.widgets.EmptyViewRecyclerView
import io.parking.core.ui.widgets.StatusViews
import javax.inject.Inject

open class PaymentListController(args: Bundle) : BasePaymentController(args), StatusViews.RefreshHandler {

    private val paymentListBinding by viewBinding(ViewPaymentListBinding::bind)

    @Inject
    lateinit var viewModel: PaymentListViewModel

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    lateinit var adapter: PaymentMethodAdapter

    lateinit var recyclerView: EmptyViewRecyclerView
    private lateinit var sharedEditWalletViewModel: SharedEditWalletViewModel
    private lateinit var paymentSharedViewModel: PaymentSharedViewModel


    init {
        // RETAIN_DETACH makes Conductor keep the view while the controller is detached, for
        // example under a pushed detail screen, instead of destroying it.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    companion object {
        fun newInstance(
            setupProfile: Boolean = false,
            fromEditWallet: Boolean = false,
            fromManageWallet: Boolean? = false,
            selectedMethod: PaymentItem?,
            offerPaymentOptions: List<String>? = null
        ): PaymentListController {
            // Bundle.getBoolean returns false for a missing key, so a null fromManageWallet reads
            // the same as false later on. A null offerPaymentOptions leaves OFFER_PAYMENT_OPTIONS
            // absent, which hides Google Pay and skips the add-method chooser.
            val bundle = Bundle()
            bundle.putBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING", setupProfile)
            bundle.putBoolean("FROM_EDIT_WALLET", fromEditWallet)
            if (fromManageWallet != null) {
                bundle.putBoolean("KEY_FROM_MANAGE_WALLET", fromManageWallet)
            }
            bundle.putParcelable("SELECTED_METHOD", selectedMethod)
            if (offerPaymentOptions != null) {
                // Each entry is compared with a PaymentMethodTypes enum name in lowercase, so an
                // entry must be "credit_card", "paypal" or "googlepay" to match.
                bundle.putStringArrayList("OFFER_PAYMENT_OPTIONS", ArrayList(offerPaymentOptions))
            }
            return PaymentListController(bundle)
        }
    }

    private val controllerName: String = "payments"
    override fun getControllerName(): String = controllerName

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_list, container, false)
    }

    /**
     * Builds a fresh adapter every time the view is bound. Its click stream decides each tap by
     * reading the FROM_EDIT_WALLET, KEY_FROM_MANAGE_WALLET and
     * SETUP_PROFILE_SCREEN_DURING_ONBOARDING flags at click time.
     */
    open fun initAdapter() {
        val context = activity as Context
        val selectedMethod = args.getParcelable<PaymentItem>("SELECTED_METHOD")
        adapter = PaymentMethodAdapter(context, selectedMethod)
        addDisposable(disposables, adapter.itemClicks().subscribe { item ->
            val wallet = viewModel.state.value?.wallets?.data?.firstOrNull()
            when (item.type) {
                PaymentMethodAdapter.Item.Type.CARD -> {
                    // Edit-wallet flow: the card becomes the pending funding source in the
                    // activity-scoped SharedEditWalletViewModel. It is either persisted right away
                    // (manage wallet) or handed back to the previous screen by popping.
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        sharedEditWalletViewModel.selectPaymentMethod(CardMethod(item.value as Card))
                        sharedEditWalletViewModel.setPaymentMethodChanged(true)
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            wallet?.let { saveWalletPaymentMethod(it, sharedEditWalletViewModel.selectedPaymentMethod) }
                        } else {
                            popController()
                        }
                    } else if (args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
                        paymentSharedViewModel.selectPaymentMethod(CardMethod(item.value as Card))
                        paymentSharedViewModel.selectCard(item.value as Card)
                        popController()
                    } else {
                        navigationHandler.navigateToCardDetails(router, (item.value as Card).id)
                    }
                }
                PaymentMethodAdapter.Item.Type.WALLET -> navigationHandler.navigateToWalletDetails(
                    router,
                    (item.value as Wallet).id
                )
                PaymentMethodAdapter.Item.Type.PAYPAL -> {
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        // For PayPal items the adapter's item value is the PayPal id as a Long.
                        sharedEditWalletViewModel.selectPaymentMethod(PaypalMethod(item.value as Long))
                        sharedEditWalletViewModel.setPaymentMethodChanged(true)
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            wallet?.let { saveWalletPaymentMethod(it, sharedEditWalletViewModel.selectedPaymentMethod) }
                        } else {
                            popController()
                        }
                    } else {
                        navigationHandler.navigateToPaypalDetails(router)
                    }
                }
                PaymentMethodAdapter.Item.Type.GOOGLEPAY -> {
                    // Google Pay has no detail screen, so a tap outside the edit-wallet flow does
                    // nothing.
                    if (args.getBoolean("FROM_EDIT_WALLET")) {
                        sharedEditWalletViewModel.selectPaymentMethod(GooglePayMethod("1"))
                        sharedEditWalletViewModel.setPaymentMethodChanged(true)
                        if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                            wallet?.let { saveWalletPaymentMethod(it, sharedEditWalletViewModel.selectedPaymentMethod) }
                        } else {
                            popController()
                        }
                    }
                }
                else -> Unit
            }
        })
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        // The adapter and recycler must exist before refreshState, because refreshState may push
        // cached data straight into the adapter.
        setUpContent(paymentListBinding)
        refreshState()
        val collapsingToolbarLayout =
            view.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.title = if (args.getBoolean("FROM_EDIT_WALLET")) {
                activity?.getString(R.string.funding_source)
            } else {
                activity?.getString(R.string.payment)
            }
        }

        // Activity-scoped, so a wallet edit screen in the same activity sees the same selection.
        sharedEditWalletViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(SharedEditWalletViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // A method chosen earlier is flagged as changed again when this screen reopens in the edit
        // or onboarding flow.
        if (args.getBoolean("FROM_EDIT_WALLET") || args.getBoolean("SETUP_PROFILE_SCREEN_DURING_ONBOARDING")) {
            if (sharedEditWalletViewModel.selectedPaymentMethod != null) {
                sharedEditWalletViewModel.setPaymentMethodChanged(true)
            }
        }

        // Reads itemCount after refreshState, so collapsing is enabled only when cached state
        // already filled the adapter at bind time.
        setCollapsingEnabled(
            paymentListBinding.viewAppBar.appBar,
            adapter.itemCount > 0
        )
        setupToolbar(paymentListBinding.viewAppBar.toolbar, true)
    }

    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
        // The observer is tied to this controller's lifecycle, so state updates stop when it is
        // destroyed.
        viewModel.state.observe(this, stateObserver)
        cardListSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(CardListSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        paymentSharedViewModel = activity?.let {
            // Unlike the other two shared view models, this one is built with the injected
            // factory.
            ViewModelProvider(it as FragmentActivity, viewModelFactory)
                .get(PaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        cardListSharedViewModel.reloadRequested.observe(this, cardListObserver)
        // Google Pay is offered only when "googlepay" appears in the offer list. For example,
        // ["credit_card", "googlepay"] gives true, and a missing list gives false.
        viewModel.setGooglePayOffered(
            args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.any { it == PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase() }
                ?: false
        )
    }


    override fun clearToolbarMenu(toolbar: MaterialToolbar) {
        super.clearToolbarMenu(toolbar)
        setupToolbarMenu(toolbar)
    }

    private fun configureRecycler(binding: ViewPaymentListBinding) {
        recyclerView = binding.recycler
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.setEmptyView(binding.statusViews)
        // The status views act as the empty view, so checking right away hides or shows them to
        // match whatever refreshState already loaded.
        recyclerView.checkIfEmpty()
        binding.statusViews.setRefreshHandler(this)
    }

    private fun setUpContent(binding: ViewPaymentListBinding) {
        initAdapter()
        configureRecycler(binding)
    }

    private fun setupToolbarMenu(toolbar: MaterialToolbar) {
        toolbar.inflateMenu(R.menu.menu_add_payment_method)
        toolbar.menu.findItem(R.id.action_add_payment_method).icon?.setTint(
            ContextCompat.getColor(
                activity as Context,
                R.color.colorAccent
            )
        )
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_add_payment_method) {
                // Maps offered types to localized labels. Example: ["credit_card", "paypal"] gives
                // two labels and the chooser sheet, ["paypal"] goes straight to adding PayPal, and
                // ["googlepay"] or no list gives no labels and falls back to adding a credit card.
                val options = paymentOptionLabels()
                if (options.size > 1) {
                    // The sheet is built a second time after being shown; the extra instance is discarded.
                    BottomSheetBuilder(
                        activity as Context
                    ).apply {
                        setTitle(null)
                        setItems(options)
                        // The chooser returns a label, not a type, so navigateToAddMethod has to
                        // match localized strings.
                        setOnItemSelected { _, position -> navigateToAddMethod(items[position] as String) }
                        build().show()
                    }.build()
                    return@setOnMenuItemClickListener true
                }
                navigateToAddMethod(options.firstOrNull() ?: getStringRes(R.string.credit_card))
                return@setOnMenuItemClickListener true
            }
            super.onOptionsItemSelected(item)
        }
        toolbar.setNavigationOnClickListener {
            // In the manage-wallet flow the current selection is re-emitted and flagged as changed
            // before popping, so the caller still gets a method even though the user backed out.
            if (args.getBoolean("KEY_FROM_MANAGE_WALLET")) {
                sharedEditWalletViewModel.selectPaymentMethod(sharedEditWalletViewModel.selectedPaymentMethod)
                sharedEditWalletViewModel.setPaymentMethodChanged(true)
                paymentSharedViewModel.setWalletEditInProgress(false)
                popController()
            } else {
                paymentSharedViewModel.setWalletEditInProgress(false)
                handleBack()
            }
        }
    }

    /**
     * Unknown types, including "googlepay", are dropped, because Google Pay has no add flow here.
     */
    private fun paymentOptionLabels(): List<String> {
        return args.getStringArrayList("OFFER_PAYMENT_OPTIONS")?.mapNotNull { type ->
            when (type) {
                PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase() -> getStringRes(
                    R.string.credit_card
                )
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase() -> getStringRes(
                    R.string.paypal
                )
                else -> null
            }
        }?.toList() ?: emptyList()
    }

    /**
     * Labels that match neither string are ignored. Only the card flow pops on success.
     */
    private fun navigateToAddMethod(label: String) {
        when (label) {
            getStringRes(R.string.credit_card) -> navigationHandler.navigateToAddCard(
                router,
                fromPaymentList = true,
                popOnSuccess = true
            )
            getStringRes(R.string.paypal) -> navigationHandler.navigateToAddPaypal(
                router,
                fromPaymentList = true,
                popOnSuccess = false
            )
        }
    }

    // True when one of the three loads failed and none of the others is still loading.
    private fun isErrorWithoutLoading(
        cardsStatus: Status?,
        walletsStatus: Status?,
        userStatus: Status?
    ): Boolean {
        // Example: cards ERROR, wallets SUCCESS, user LOADING gives false, because the user load
        // may still finish. With user SUCCESS instead, it gives true.
        if (cardsStatus == Status.ERROR && walletsStatus != Status.LOADING && userStatus != Status.LOADING) {
            return true
        }
        if (walletsStatus == Status.ERROR && cardsStatus != Status.LOADING && userStatus != Status.LOADING) {
            return true
        }
        if (userStatus == Status.ERROR && walletsStatus != Status.LOADING && cardsStatus != Status.LOADING) {
            return true
        }
        return false
    }

    /**
     * Only cards and wallets are checked, so a failed user load alone does not force a reload
     * here.
     */
    private fun hasLoadError(): Boolean {
        val state = viewModel.state.value
        return state?.cards?.status == Status.ERROR || state?.wallets?.status == Status.ERROR
    }

    /**
     * Uses cached state when all four values are present. Otherwise, or after a cards or wallets
     * error, it starts all three loads again.
     */
    private fun refreshState() {
        if (hasLoadError()) reload() else {
            val cards = viewModel.state.value?.cards?.data
            val wallets = viewModel.state.value?.wallets?.data
            val user = viewModel.state.value?.user?.data
            val hasGooglePay = viewModel.state.value?.googlePayAvailable
            if (cards != null && wallets != null && user != null && hasGooglePay != null) {
                displayPaymentData(cards, wallets, user.paypalId, hasGooglePay)
            } else {
                reload()
            }
        }
    }

    /**
     * The three loads run independently, and stateObserver combines their statuses as each one
     * finishes.
     */
    fun reload() {
        viewModel.loadCards()
        viewModel.loadWallets()
        viewModel.loadUser()
    }

    override fun onRefresh() = reload()

    private fun showLoadError() {
        showError(R.string.error_cards_list_load)
        paymentListBinding.statusViews.setState(StatusViews.State.ERROR)
        paymentListBinding.statusViews.setEmptyContent(
            resources?.getString(R.string.payments),
            ContextCompat.getDrawable(
                activity as Context,
                R.drawable.cards
            )
        )
    }

    /**
     * Three outcomes: some load failed and nothing is still loading; all three loads succeeded; or
     * anything else, which shows the loading state.
     */
    private val stateObserver = Observer<PaymentListViewModel.State> { state ->
        if (isErrorWithoutLoading(
                state.cards?.status,
                state.wallets?.status,
                state.user?.status
            )
        ) {
            // Partial data is still shown after an error, but only when both cards and wallets are
            // non-empty. Example: a PayPal-only user whose card load fails sees the error screen,
            // not the PayPal row.
            if (!populateIfNotEmpty(
                    state.cards?.data,
                    state.wallets?.data,
                    state.user?.data?.paypalId,
                    state.googlePayAvailable
                ))
                showLoadError()
        } else if (state.cards?.status == Status.SUCCESS && state.wallets?.status == Status.SUCCESS && state.user?.status == Status.SUCCESS) {
            displayPaymentData(
                state.cards?.data,
                state.wallets?.data,
                state.user?.data?.paypalId,
                state.googlePayAvailable
            )
            paymentListBinding.statusViews.setState(StatusViews.State.SUCCESS_LOAD)
            // EMPTY overrides SUCCESS_LOAD when the adapter holds no card, wallet or PayPal id. In
            // the edit-wallet flow wallets never reach the adapter, so they do not count.
            if (adapter.cards.isEmpty() && adapter.wallets.isEmpty() && adapter.paypalId == null) {
                paymentListBinding.statusViews.setState(StatusViews.State.EMPTY)
            }
        } else {
            paymentListBinding.statusViews.setState(StatusViews.State.LOADING)
        }
    }

    private fun populateIfNotEmpty(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        hasGooglePay: Boolean
    ): Boolean {
        // The PayPal id and Google Pay flag alone never count as content here.
        if (!cards.isNullOrEmpty() && !wallets.isNullOrEmpty()) {
            displayPaymentData(cards, wallets, paypalId, hasGooglePay)
            return true
        }
        return false
    }

    private fun displayPaymentData(
        cards: List<Card>?,
        wallets: List<Wallet>?,
        paypalId: Long?,
        hasGooglePay: Boolean
    ) {
        recyclerView.visibility = View.VISIBLE
        // In the edit-wallet flow wallets are left out of the list, so only other funding sources
        // can be chosen. Any wallets the adapter already holds stay as they were.
        if (!args.getBoolean("FROM_EDIT_WALLET"))
            adapter.updateWallets(wallets ?: emptyList())
        adapter.updateCards(cards ?: emptyList())
        adapter.updatePaypalId(paypalId)
        adapter.updateGooglePayEnabled(hasGooglePay)

    }

    /**
     * Resetting the flag after reloading keeps the same request from triggering another reload
     * when the observer fires again.
     */
    private val cardListObserver = Observer<Boolean> {
        if (it == true) {
            reload()
            cardListSharedViewModel.reloadRequested.value = false
        }
    }

    private lateinit var cardListSharedViewModel: CardListSharedViewModel

    /**
     * A null selection does nothing. Otherwise the chosen method is saved with the wallet's
     * existing auto-recharge settings.
     */
    private fun saveWalletPaymentMethod(wallet: Wallet, paymentItem: PaymentItem?) {
        if (paymentItem != null) {
            viewModel.updateWallet(
                wallet.id,
                paymentItem,
                wallet.autoRecharge,
                wallet.rechargeAmount
            ).observe(this, Observer<Resource<Wallet>> { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        // After a successful update the wallet list is fetched again with true,
                        // and the controller pops once that fetch succeeds or fails, ignoring
                        // loading emissions.
                        viewModel.walletRepository.getWallets(true).observe(this, Observer<Resource<List<Wallet>>> {
                            when (it.status) {
                                Status.SUCCESS, Status.ERROR -> {
                                    // The wallet is marked updated only when an edit was flagged
                                    // as in progress, and the flag is cleared so the update is
                                    // reported once.
                                    if (paymentSharedViewModel.walletEditInProgress.value == true) {
                                        paymentSharedViewModel.setWalletUpdated(true)
                                        paymentSharedViewModel.setWalletEditInProgress(false)
                                    }

                                    popController()
                                }

                                else -> Unit
                            }
                        })
                    }
                    Status.ERROR -> {
                        // On a failed save the user sees a server error and is sent back anyway.
                        // The selection stays in SharedEditWalletViewModel with its changed flag
                        // set.
                        showServerError()
                        popController()
                    }
                    else -> Unit
                }
            })
        }
    }

}
