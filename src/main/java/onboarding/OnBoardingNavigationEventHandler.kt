package onboarding

import android.content.Intent
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import app.payments.PaymentListController
import webview.withChangeHandlers
import payment.PaymentItem
import javax.inject.Inject
import javax.inject.Singleton

/** Moves through the set-up steps after sign-up. */
@Singleton
class OnBoardingNavigationEventHandler @Inject constructor() {

    // --- account (issue 11)
    /**
     * The step after [from]. The add-payment step joins here once its screen is in the build; until
     * then the set-up ends on the main screen.
     */
    fun navigateNext(router: Router, from: Controller, skipped: Boolean) = navigateHome(router)

    /** The main screen (the pager), in place of the set-up screens. */
    fun navigateHome(router: Router) {
        val activity = router.activity ?: return
        activity.startActivity(
            Intent().setClassName(activity, "io.parking.core.ui.scenes.pager.PagerActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** The step after the card form; until the wallet offers are in the set-up, the main screen. */
    fun navigateToNextStep(router: Router, from: Controller, cardAdded: Boolean) = navigateHome(router)

    // --- wallet onboarding (issue 10)
    /** The ways of paying for the new wallet: [methods] are the offer's accepted payment types. */
    fun openPaymentOptions(router: Router, from: Controller, selected: PaymentItem?, methods: List<String>?) {
        router.pushController(
            RouterTransaction.with(PaymentListController.newInstance(setupProfile = true, selectedMethod = selected, offerPaymentOptions = methods))
                .withChangeHandlers()
        )
    }

    /** The wallet is bought: the set-up ends on the main screen. */
    fun finishOnboarding(router: Router) = navigateHome(router)
}
