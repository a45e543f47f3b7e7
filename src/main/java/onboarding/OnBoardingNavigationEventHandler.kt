package onboarding

import android.content.Intent
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import app.card.AddCardFragment
import app.payments.PaymentListController
import app.paymentdetails.PaymentDetailsController
import app.paymentdetails.WalletOnboardingFragment
import webview.withChangeHandlers
import payment.PaymentItem
import javax.inject.Inject
import javax.inject.Singleton

/** Moves through the set-up steps after sign-up. */
@Singleton
class OnBoardingNavigationEventHandler @Inject constructor() {

    /** The step after the set-up profile: the card form, which leads on to the wallet offers. */
    fun navigateNext(router: Router, from: Controller, skipped: Boolean) {
        router.pushController(RouterTransaction.with(AddCardFragment.create(setUpProfileDuringOnboarding = true)).withChangeHandlers())
    }

    /** The main screen (the pager), in place of the set-up screens. */
    fun navigateHome(router: Router) {
        val activity = router.activity ?: return
        activity.startActivity(
            Intent().setClassName(activity, "io.parking.core.ui.scenes.pager.PagerActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** The step after the card form: the wallet offers. */
    fun navigateToNextStep(router: Router, from: Controller, cardAdded: Boolean) {
        router.pushController(RouterTransaction.with(WalletOnboardingFragment()).withChangeHandlers())
    }

    /** The ways of paying for the new wallet: [methods] are the offer's accepted payment types. */
    fun openPaymentOptions(router: Router, from: Controller, selected: PaymentItem?, methods: List<String>?) {
        router.pushController(
            RouterTransaction.with(PaymentListController.newInstance(setupProfile = true, selectedMethod = selected, offerPaymentOptions = methods))
                .withChangeHandlers()
        )
    }

    /** The offer's payment methods, from the wallet offers. */
    fun showPaymentMethods(router: Router, from: Controller, selected: PaymentItem?, methods: List<String>?) =
        openPaymentOptions(router, from, selected, methods)

    /**
     * Paying for the chosen offer with a card of the [acceptedCards] brands: the payment details
     * show the chosen card and open the payment methods to change it.
     */
    fun showCardSelection(router: Router, acceptedCards: List<String>) {
        router.pushController(RouterTransaction.with(PaymentDetailsController.newInstance(acceptedCards)).withChangeHandlers())
    }

    /** The wallet is bought: the set-up ends on the main screen. */
    fun finishOnboarding(router: Router) = navigateHome(router)
}
