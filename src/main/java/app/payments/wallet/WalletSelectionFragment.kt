/*
 * Drives a screen where the user swipes through wallet offers in a carousel and picks how to pay
 * for one. On view creation it binds the toolbar, gets two activity-scoped shared view models and
 * observes the shared payment item and selected card. It then asks the subclass for wallet offers
 * and a quote. Once offers arrive, the first offer is selected and the carousel is built; if a
 * quote exists, card and PayPal user data are observed to fill in a default payment item. Page
 * changes and carousel taps push the chosen offer into the shared view model, and subclasses
 * supply the confirm action and can build the purchase through publishWalletPurchase.
 */
package app.payments.wallet

import analytics.Analytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.payment.ui.BasePaymentController
import app.checkout.PaymentSharedViewModel
import checkout.PurchaseWalletSharedViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.getAcceptedOfferPaymentMethods
import io.parking.core.data.reObserve
import io.parking.core.data.user.User
import io.parking.core.data.wallet.WalletPurchaseData
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import notification.SnackbarMessage
import navigation.MainNavigationEventHandler
import payment.PaymentItem
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import checkoutmethod.CardMethod
import checkoutmethod.WalletPurchaseItem
import storage.Preferences
import app.payments.wallet.PaymentCarouselAdapter.WalletCardEvent
import app.payments.wallet.WalletModels.WalletItem
import javax.inject.Inject
import java.util.Locale

abstract class WalletSelectionFragment : BasePaymentController {

    constructor() : super()

    constructor(args: Bundle) : super(args)

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHandler: MainNavigationEventHandler

    @Inject
    lateinit var preferences: Preferences

    @Inject
    lateinit var viewModel: WalletViewModel

    /**
     * Obtained in onViewCreated from the activity, so fragments of that activity using the same
     * factory share one instance; it must be set before any observer runs.
     */
    protected lateinit var paymentSharedViewModel: PaymentSharedViewModel
    protected lateinit var purchaseWalletSharedViewModel: PurchaseWalletSharedViewModel

    /**
     * Index of the carousel page, written by WalletPageListener while scrolling and read by
     * onPaymentMethodClicked to pick the offer whose accepted methods are shown.
     */
    protected var selectedIndex = 0
    /**
     * Assigned only after a successful card load; reading it earlier throws because it is
     * lateinit.
     */
    protected lateinit var cards: List<Card>


    /**
     * Created in showWalletItems; stays null if no application context was available then, so
     * later setItems calls on it do nothing.
     */
    protected var walletAdapter: PaymentCarouselAdapter? = null
        private set

    lateinit var confirmButton: LoadingButton
    lateinit var paymentSelector: PaymentSelector

    /**
     * Inflates the wallet selection layout.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_new_wallet, container, false)
    }

    override fun initPayments() {
        super.initPayments()

        Analytics.inject(this)
    }

    /**
     * Observe wallet items and set up selections and events.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.toolbar)
        val appBar = view.findViewById<AppBarLayout>(R.id.appBar)
        // Both views are assigned before observers are registered, because the observer callbacks
        // write to paymentSelector.
        confirmButton = view.findViewById(R.id.confirmButton)
        paymentSelector = view.findViewById(R.id.paymentSelector)

        fun setupToolbar() {

            val collapsingToolbarLayout = appBar.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
            collapsingToolbarLayout.title = activity?.getString(R.string.select_wallet)

            bindToolbar(toolbar)
        }

        fun setupViewModels() {
            // Scoping to the activity lets these view models be shared beyond this fragment; a
            // null activity raises an exception instead of leaving the lateinit fields unset.
            activity?.let {
                paymentSharedViewModel = ViewModelProvider(it as FragmentActivity, viewModelFactory).get(PaymentSharedViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
            activity?.let {
                purchaseWalletSharedViewModel = ViewModelProvider(it as FragmentActivity, viewModelFactory).get(PurchaseWalletSharedViewModel::class.java)
            } ?: throw Exception("Invalid Activity")

        }

        fun setupObservers() {
            reObserve(paymentSharedViewModel.paymentItem(), this, { paymentItem ->
                onPaymentItemChanged(paymentItem)
            })

            reObserve(paymentSharedViewModel.selectedCard(), this, { card ->
                onSelectedCardChanged(card)
            })
        }

        // Order matters: the view models must exist before setupObservers and observeWalletOffers
        // touch paymentSharedViewModel.
        setupToolbar()
        setupViewModels()
        setupObservers()
        observeWalletOffers(view)

        // button is nullable, so no listener is attached when LoadingButton exposes none.
        confirmButton.button?.setOnClickListener(getConfirmClickListener())
    }

    abstract fun getConfirmClickListener(): View.OnClickListener

    private fun observeWalletOffers(view: View) {
        requestWalletOffers(callback = { walletItems, quote ->
            if (walletItems.isNullOrEmpty()) {
                showError(R.string.wallet_offers_loading_failed)
                return@requestWalletOffers
            }

            showWalletItems(view, walletItems)
            walletItems.firstOrNull()?.let { firstItem ->
                updatePaymentView(view, firstItem.subtitle, firstItem.price, firstItem.fee)

                // The first offer counts as selected before the user swipes, matching the page the
                // carousel opens on.
                paymentSharedViewModel.selectWalletItem(firstItem)
            }

            onWalletItemsLoaded(view, walletItems)
            observeQuote(view, quote, walletItems)
        })
    }

    abstract fun requestWalletOffers(callback: (walletItems: List<WalletItem>?, quote: Quote?) -> Unit)

    abstract fun updatePaymentView(view: View, label: String, price: Float?, fee: Float)

    abstract fun onWalletItemsLoaded(view: View, walletItems: List<WalletItem>)

    // region Callbacks

    private fun onPaymentItemChanged(paymentItem: PaymentItem?) {
        // The selector is cleared on null, but the view model keeps its previous selection.
        paymentSelector.paymentItem = paymentItem

        if (paymentItem == null) {
            return
        }
        viewModel.selectPaymentItem(paymentItem)
    }

    private fun onSelectedCardChanged(card: Card) {
        // Maps the shared wallet item's cardType string to a payment method; enum names are
        // lowercased with Locale.ROOT, so CREDIT_CARD becomes "credit_card" whatever the device
        // language. Any other type leaves the selector untouched.
        val paymentItem = when (paymentSharedViewModel.paymentItem().value?.paymentData?.walletItem?.cardType) {
            PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase(Locale.ROOT) -> GooglePayMethod("")
            PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase(Locale.ROOT) -> PaypalMethod(0L)
            PaymentOption.PaymentMethodTypes.CREDIT_CARD.name.lowercase(Locale.ROOT) -> CardMethod(card)
            else -> return
        }

        paymentSelector.paymentItem = paymentItem
        viewModel.selectPaymentItem(paymentItem)
    }

    private fun onCardsChanged(
            acceptedPayments: ArrayList<String>,
            walletItems: List<WalletItem>,
            resource: Resource<List<Card>>?) {
        // Cards are cached on every successful load, but a default payment item is chosen only
        // when none is selected yet.
        if (resource?.status == Status.SUCCESS) {
            resource.data?.let { cards = it }

            // Set the payment item if it hasn't been set because cards loaded.
            if (viewModel.selectedPaymentItem().value != null) {
                return
            }

            // Preference order: the card whose id matches the remembered selected card id,
            // otherwise any card whose type is in acceptedPayments. E.g. cards visa#1 and amex#2
            // with selected id 2 give amex#2; with an unknown id and accepted ["amex"], also
            // amex#2; with accepted empty, nothing is chosen.
            val card =
                    resource.data?.firstOrNull { it.id == viewModel.selectedCardId() }
            val cardsToUse = if (card != null) {
                resource.data!!.filter { it.id == viewModel.selectedCardId() }
            } else {
                resource.data?.filter {
                    acceptedPayments.contains(it.type)
                }
            }

            val firstCard = cardsToUse?.firstOrNull() ?: return

            val paymentItem = CardMethod(firstCard)
            paymentSelector.paymentItem = paymentItem
            viewModel.selectPaymentItem(paymentItem)

            // Skips the carousel refresh when the fragment has no activity.
            activity ?: return

            // Each offer is copied with the chosen method so the carousel cards show it.
            val newList = walletItems.map {
                it.copy(selectedPaymentMethod = paymentItem)
            }
            walletAdapter?.setItems(newList)
        }
    }

    private fun onUserPaypalIdChanged(resource: Resource<User>?) {
        if (resource?.status == Status.SUCCESS) {
            val card = paymentSharedViewModel.selectedCard().value ?: return

            // Acts only while the shared selected card is a PayPal entry; then the user's paypalId
            // is parsed to a Long and becomes the selected item.
            if (card.type != "paypal") {
                return
            }

            val paymentItem = resource.data?.paypalId?.toLong()?.let { paypalId -> PaypalMethod(paypalId) }
            paymentItem?.let {
                paymentSelector.paymentItem = it
                viewModel.selectPaymentItem(it)
            }
        }
    }

    /**
     * Looks up the accepted payment methods for the offer at selectedIndex, then opens the payment
     * method picker, which applies the choice, closes and posts its result back to this
     * controller.
     */
    private fun onPaymentMethodClicked(walletItems: List<WalletItem>, quote: Quote, view: View) {
        val walletItem = walletItems[selectedIndex]
        val selectedOffer = getAcceptedOfferPaymentMethods(quote, walletItem.id)
        val acceptedPaymentMethods = selectedOffer?.paymentMethods ?: ArrayList()

        navigationHandler.openPaymentMethods(
                context = null,
                router = router,
                zoneId = quote.zoneId,
                quoteId = quote.id,
                quoteMethods = acceptedPaymentMethods,
                selectedCardId = null,
                selectedPaymentItem = viewModel.selectedPaymentItem().value,
                shouldApplyPaymentAndClose = true,
                postPurchaseResultTo = this
        )
    }

    /**
     * Without a quote, no card or PayPal data is observed and the selector gets no click listener.
     */
    open fun observeQuote(view: View, quote: Quote?, walletItems: List<WalletItem>)
    {
        if (quote == null)
            return

        // Accepted methods come from the first offer's entry in the quote and are used to filter
        // the default card.
        val selectedOffer = getAcceptedOfferPaymentMethods(quote, walletItems[0].id)
        val acceptedPaymentMethods = selectedOffer?.paymentMethods ?: ArrayList()
        // Cards
        reObserve(viewModel.cardResources(false), this, { resource ->
            onCardsChanged(acceptedPaymentMethods, walletItems, resource)
        })

        // Paypal User ID
        reObserve(viewModel.paypalUserResource(), this, { resource ->
            onUserPaypalIdChanged(resource)
        })

        paymentSelector.setOnClickListener { view ->
            onPaymentMethodClicked(walletItems, quote, view)
        }
    }

    /**
     * Only PayPal, Google Pay and card items produce a purchase; anything else returns without
     * posting.
     */
    open fun publishWalletPurchase(paymentItem: PaymentItem, walletItem: WalletItem) {
        val paypalMethod = paymentItem as? PaypalMethod
        val googlePayMethod = paymentItem as? GooglePayMethod
        val cardMethod = paymentItem as? CardMethod

        if ((paypalMethod == null) && (googlePayMethod == null) && (
                    cardMethod == null)) {
            return
        }

        // Card items use their card's own type and id; the other two use a fixed type and a null
        // card id.
        var cardType = ""
        if (paypalMethod != null) {
            cardType = "paypal"
        } else if (googlePayMethod != null) {
            cardType = "googlepay"
        } else if (cardMethod != null) {
            cardType = cardMethod.card?.type ?: ""
        }

        val cardId = cardMethod?.card?.id

        val purchaseId = walletItem.id
        val title = walletItem.title
        val subtitle = walletItem.subtitle
        // A missing price falls back to the fee; e.g. price null and fee 2.5 give price 2.5, while
        // fee stays 2.5.
        val price = walletItem.price ?: walletItem.fee
        val fee = walletItem.fee
        val description = walletItem.description
        val creditCount = walletItem.count

        val walletPurchaseData = WalletPurchaseData(
                cardId,
                cardType,
                purchaseId,
                title,
                subtitle,
                price,
                fee,
                description,
                creditCount,
                null)

        val walletPurchase = WalletPurchaseItem(walletPurchaseData)

        paymentSharedViewModel.postWalletPurchase(walletPurchase)
    }


    open fun showWalletItems(view: View, list: List<WalletItem>) {
        val dotsIndicator = view.findViewById<WormDotsIndicator>(R.id.dots)
        val viewPager = view.findViewById<ViewPager>(R.id.carousel)
        val padding = view.resources.getDimension(R.dimen.padding).toInt()

        // The dot indicator appears only when there is more than one page.
        dotsIndicator.visibility = if (list.size > 1) View.VISIBLE else View.GONE

        // Turning off clipToPadding while adding side padding lets neighbouring pages show at the
        // edges.
        viewPager.clipToPadding = false
        viewPager.setPadding(padding, 0, padding, padding)
        viewPager.pageMargin = view.resources.getDimension(R.dimen.page_margin).toInt()

        val context = applicationContext ?: return
        walletAdapter = PaymentCarouselAdapter(context)
        walletAdapter?.setItems(list)

        // Tapping a card selects its offer only once a payment item is set; otherwise a snackbar
        // asks for a payment type, using fixed English text if resources are unavailable.
        walletAdapter?.events()?.subscribe { event ->
            if (event.type == WalletCardEvent.Type.CARD_TAP) {
                if (paymentSelector.paymentItem == null) {
                    val noPaymentMethodMsg = resources
                            ?.getString(R.string.error_payment_type_required) ?:
                            "Please select a valid payment type to continue"
                    enqueueNotification(SnackbarMessage.create(noPaymentMethodMsg))
                    return@subscribe
                }

                paymentSharedViewModel.selectWalletItem(event.item)
            }
        }

        viewPager.addOnPageChangeListener(WalletPageListener(list, this, view))

        // The adapter is attached to the pager only after the wallet fetch finishes, on success or
        // error alike; the caption flag defaults to false when no data came back.
        viewModel.walletResources().fetch(true).observe(this) { resource ->
            if (resource.status == Status.SUCCESS || resource.status == Status.ERROR) {
                viewPager.adapter = walletAdapter
                walletAdapter?.setCaptionEnabled(resource.data?.captionEnabled ?: false)
                dotsIndicator.setViewPager(viewPager)
            }
        }
    }

    /**
     * Keeps the fragment's selected index and the shared selection in step with the pager; items
     * must be the same list given to the adapter so positions line up.
     */
    class WalletPageListener(
            private val items: List<WalletItem>,
            private val owner: WalletSelectionFragment,
            private val view: View) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // During a drag ViewPager reports the first visible page, so selectedIndex can briefly
            // differ from the page that finally settles.
            owner.selectedIndex = position
        }

        /**
         * Fires when a page settles; refreshes the label, price and fee shown and publishes that
         * offer as the selected wallet item.
         */
        override fun onPageSelected(position: Int) {
            val item = items[position]
            owner.updatePaymentView(view, item.subtitle, item.price, item.fee)
            owner.paymentSharedViewModel.selectWalletItem(item)
        }
    }
}
