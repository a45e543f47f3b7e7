/*
 * Attaches a Conductor router to a container inside the fragment's own layout and pushes one
 * controller onto it for each of the four entry taps. No root is ever set, so the router's
 * backstack holds only the screens opened from the page. handleBack lets the host offer Back to
 * that router before acting on it itself.
 */
package kb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.ui.ToolbarFragment
import app.payments.PaymentListController
import app.profile.ProfileController
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import language.LanguageSelectionController
import vehicles.VehicleListController
import webview.withChangeHandlers

/**
 * The account page: its entries open the profile, payment methods, vehicles and language screens
 * over the page, on the page's own router.
 */
class AccountFragment : ToolbarFragment() {
    /**
     * Set in onViewCreated. While it is null, open does nothing and handleBack returns false.
     */
    private var router: Router? = null

    override fun getControllerName() = "account"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Passing savedInstanceState lets Conductor restore the screens that were pushed before
        // the fragment was recreated.
        val router = Conductor.attachRouter(requireActivity(), view.findViewById(R.id.accountScreens), savedInstanceState)
        // The first pushed screen is the only entry on the backstack. Allowing the last view to
        // pop lets Back close that screen and leave the page showing, instead of refusing.
        router.setPopsLastView(true)
        this.router = router
        view.findViewById<View>(R.id.accountProfile).setOnClickListener { open(ProfileController()) }
        view.findViewById<View>(R.id.accountVehicles).setOnClickListener { open(VehicleListController()) }
        view.findViewById<View>(R.id.accountLanguage).setOnClickListener { open(LanguageSelectionController()) }
        // No method is preselected on the payment list.
        view.findViewById<View>(R.id.accountPaymentMethods).setOnClickListener { open(PaymentListController.newInstance(selectedMethod = null)) }
    }

    private fun open(controller: Controller) {
        // Each push stacks on whatever is already open, so opening two entries needs two Backs to
        // return to the page.
        router?.pushController(RouterTransaction.with(controller).withChangeHandlers())
    }

    /** Back closes the screen opened from the page; false when none is open. */
    fun handleBack(): Boolean = router?.handleBack() == true
}
