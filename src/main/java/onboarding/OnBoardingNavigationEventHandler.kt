package onboarding

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import javax.inject.Inject
import javax.inject.Singleton

/** Moves through the set-up steps after sign-in: each method opens the step its name gives. */
@Singleton
class OnBoardingNavigationEventHandler @Inject constructor() {
    // area: cards and wallet
    /** The step after the card form: the wallet offers. */
    fun navigateToNextStep(router: Router, from: Controller, cardAdded: Boolean) {
    }
}
