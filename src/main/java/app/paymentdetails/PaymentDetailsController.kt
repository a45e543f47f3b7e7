/*
 * Runs the onboarding step where the user picks how to pay and funds a wallet. The selected wallet
 * item and card come from the activity-scoped PaymentSharedViewModel, which initPayments must
 * fetch before onViewBound runs, because bindObservers and bindSummary both read it. The card
 * observer and the pay button handler share a local selectedItem. Pressing pay calls createWallet
 * and follows its LiveData. Loading sets the button's loading state and an error shows a server
 * error. Success marks onboarding complete and plays a branding animation, and when that animation
 * ends, onboarding finishes.
 */
package app.paymentdetails

import app.branding.BrandingEnvironment
import app.branding.BrandingMode
import app.branding.listener.SonicCompletionListener
import app.branding.listener.SonicStateListener
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.payment.ui.BasePaymentController
import app.checkout.PaymentSharedViewModel
import com.sylatix.sonic.widget.SonicView
import com.passportparking.mobile.parkomaha.R
import com.visa.SensoryBrandingView
import databinding.ViewPaymentDetailsBinding
import viewbinding.viewBinding
import analytics.Analytics
import extensions.addDisposable
import extensions.clicks
import extensions.playSensoryBranding
import io.parking.core.data.Status
import io.parking.core.data.payments.PaymentOption
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.widgets.fees.FeeView
import javax.inject.Inject
import notification.SnackbarMessage
import onboarding.OnBoardingNavigationEventHandler
import payment.PaymentItem
import checkoutmethod.CardMethod
import checkoutmethod.PaypalMethod
import checkoutmethod.GooglePayMethod
import app.payments.wallet.WalletModels

class PaymentDetailsController constructor(args: Bundle) : BasePaymentController(args) {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var onBoardingNavigationEventHandler: OnBoardingNavigationEventHandler

    @Inject
    lateinit var userSettings: UserSettingsProvider

    override fun getControllerName(): String = "payment_details_onboarding"

    private val paymentDetailsBinding by viewBinding(ViewPaymentDetailsBinding::bind)

    @Inject
    lateinit var viewModel: PaymentDetailsViewModel

    /**
     * This is set in initPayments with the activity as the ViewModelStoreOwner, so controllers in
     * the same activity share one instance. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var paymentSharedViewModel: PaymentSharedViewModel

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.view_payment_details, container, false)
    }

    override fun initPayments() {
        super.initPayments()
        Analytics.inject(this)
        // A null activity throws the generic Exception here. A non-null activity that is not a
        // FragmentActivity fails the cast with ClassCastException instead.
        val activity = activity as FragmentActivity? ?: throw Exception("Invalid Activity")
        paymentSharedViewModel = ViewModelProvider(activity, viewModelFactory).get(PaymentSharedViewModel::class.java)
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        setupToolbar(paymentDetailsBinding.toolbar, true)

        bindObservers(view)

        bindSummary(view)
    }

    private fun bindObservers(view: View) {
        // The card observer below also sets the item view, so whichever LiveData emits last
        // decides what the view shows.
        paymentSharedViewModel.selectedItem().observe(this, { paymentDetailsBinding.paymentItemView.setPaymentItem(it) })
        // Both the card observer and the pay click handler capture this variable. It stays null
        // until selectedCard emits, so pressing pay before then only shows the snackbar.
        var selectedItem: PaymentItem? = null
        // This reads the wallet item once, at bind time, and the click handlers below keep that
        // reference.
        val selectedWalletItem = paymentSharedViewModel.selectedWalletItem

        paymentSharedViewModel.selectedCard.observe(this, { card ->
            // Wallet items paid with Google Pay or PayPal get their own payment item instead of the card
            selectedItem = when (paymentSharedViewModel.selectedItem().value?.paymentData?.walletItem?.cardType) {
                PaymentOption.PaymentMethodTypes.GOOGLEPAY.name.lowercase() -> GooglePayMethod("")
                PaymentOption.PaymentMethodTypes.PAYPAL.name.lowercase() -> PaypalMethod(0)
                else -> CardMethod(card)
            }
            paymentDetailsBinding.paymentItemView.setPaymentItem(selectedItem)
        })

        paymentDetailsBinding.paymentItemView.setOnClickListener {
            // The options list comes from the args bundle written by newInstance. It is null if
            // the controller was built without that key.
            onBoardingNavigationEventHandler.openPaymentOptions(router, this@PaymentDetailsController, selectedWalletItem?.selectedMethod, args.getStringArrayList("WALLET_PAYMENT_OPTIONS"))
        }

        disposables.addDisposable(paymentDetailsBinding.payButton.button?.clicks()?.subscribe {
            // A snackbar is shown unless both a chosen method and a wallet item are present. The
            // literal text is used only when resources are null.
            if (selectedItem != null && selectedWalletItem != null) {
                createWalletAndObserve(view, selectedWalletItem, selectedItem as CardMethod)
            } else {
                enqueueNotification(SnackbarMessage.create(resources?.getString(R.string.error_payment_type_required) ?: "Please select a valid payment type to continue"))
            }
        })
    }

    private fun bindSummary(view: View) {
        val selectedWalletItem = paymentSharedViewModel.selectedWalletItem
        // The balance serves as both line item amounts and as the total. A null wallet item gives
        // 0 and an empty name.
        val cost = selectedWalletItem?.balance ?: 0f
        val name = selectedWalletItem?.description ?: ""

        val lineItems = listOf(
            LineItem(FeeView.Type.WALLET_FUNDS.toString(), cost),
            LineItem(FeeView.Type.WALLET_BALANCE.toString(), cost)
        )

        paymentDetailsBinding.summaryView.setSummary(name, lineItems, cost)
    }

    companion object Factory {

        fun newInstance(walletPaymentOptions: List<String>): PaymentDetailsController {
            return PaymentDetailsController(Bundle().apply {
                // The list is copied into an ArrayList because Bundle.putStringArrayList accepts
                // only ArrayList.
                val payments = arrayListOf<String>().apply { addAll(walletPaymentOptions) }
                putStringArrayList("WALLET_PAYMENT_OPTIONS", payments)
            })
        }
    }

    private fun createWalletAndObserve(view: View, item: WalletModels.WalletItem, method: CardMethod) {
        // The recharge amount falls back to the balance. For example, with a balance of 20 and no
        // chargeOptions value, this calls createWallet(id, method, 20, 20).
        val result = viewModel.createWallet(item.walletId, method, item.balance, paymentSharedViewModel.chargeOption?.value ?: item.balance)

        // Each pay click creates a new LiveData and attaches a new observer with this controller
        // as lifecycle owner.
        result.observe(this) { resource ->
            when (resource.status) {
                Status.LOADING -> paymentDetailsBinding.payButton.setLoading(true)
                Status.ERROR -> {
                    paymentDetailsBinding.payButton.setLoading(false)
                    showServerError()
                }
                Status.SUCCESS -> {
                    // The onboarding-completed flag is saved for every non-null user id the
                    // LiveData delivers while this observer is attached.
                    viewModel.getUserIdLiveData().observe(this) {
                        it?.let { id ->
                            userSettings.setOnboardingFlowCompleted(id, true)
                        }
                    }
                    // The card type must equal this exact lowercase string. Each branch hides one
                    // branding view and shows the other, so only one is visible.
                    if (method.card.type == "mastercard") {
                        val sensoryBranding = view.findViewById<SensoryBrandingView>(R.id.sensoryBranding)
                        sensoryBranding?.visibility = View.GONE

                        val masterSensoryBranding = view.findViewById<SonicView>(R.id.masterSensoryBranding)
                        masterSensoryBranding?.visibility = View.VISIBLE

                        // Playback starts only inside prepare's completion callback, and the
                        // status passed to onComplete is not checked.
                        requestBuilder.prepare(
                            BrandingMode.SOUND_AND_ANIMATION,
                            "checkout",
                            BrandingEnvironment.PRODUCTION,
                            sonicMerchant,
                            context = activity as Context,
                            listener = object : SonicCompletionListener {
                                override fun onComplete(status: Int) {
                                    requestBuilder.play(view.findViewById<SonicView>(R.id.masterSensoryBranding), object : SonicStateListener {
                                        // Every state change, whatever its value, clears loading
                                        // and calls finishOnboarding.
                                        override fun onStateChanged(state: Int) {
                                            paymentDetailsBinding.payButton.setLoading(false)
                                            onBoardingNavigationEventHandler.finishOnboarding(router)
                                        }
                                    })
                                }
                            }
                        )
                    } else {
                        val masterSensoryBranding = view.findViewById<SonicView>(R.id.masterSensoryBranding)
                        masterSensoryBranding?.visibility = View.GONE

                        val sensoryBranding = view.findViewById<SensoryBrandingView>(R.id.sensoryBranding)
                        // If this view is absent, the branding never plays, so the button stays
                        // loading.
                        sensoryBranding?.let {
                            // The callback runs when this branding finishes, and only then are
                            // loading cleared and onboarding finished.
                            it.playSensoryBranding(activity, method.card) {
                                paymentDetailsBinding.payButton.setLoading(false)
                                onBoardingNavigationEventHandler.finishOnboarding(router)
                            }
                        }
                    }
                }
            }
        }
    }
}
