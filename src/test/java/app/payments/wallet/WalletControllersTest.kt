/*
 * Tests FundWalletController for a quote, against a StandIn server on port 8089, signed in, with
 * one card and a quote created before each test. open makes a controller the router root and waits
 * for the payment selector to preselect a CardMethod. confirm taps the confirm button and idles,
 * and later state is read from the back stack and the server's wallets. The second test navigates
 * to BasePaymentControllerTest.Screen right after funding, to check that nothing delayed pushes
 * the funding screen back.
 */
package app.payments.wallet

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.checkout.ConfirmWalletPaymentScene
import app.payment.ui.BasePaymentControllerTest
import checkoutmethod.PaypalMethod
import checkoutmethod.CardMethod
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.Account
import stubs.server.StandIn
import testing.signedInAccount
import java.time.Duration

/** PayPal chosen to fund a wallet offer for a quote, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletControllersTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var activity: ControllerActivity
    private lateinit var router: Router
    private var quoteId = 0L

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
        standIn.parking.addCard(account.id.toString())
        // addQuote returns the quote's id, which each test passes to FundWalletController.create.
        quoteId = standIn.parking.addQuote(account.id.toString(), 101, 60)
        activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        router = Conductor.attachRouter(activity, container, null)
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle()
            Thread.sleep(5)
        }
    }

    private fun <T : View> view(id: Int): T = router.backstack.last().controller().view!!.findViewById(id)

    private fun open(controller: Controller) {
        router.setRoot(RouterTransaction.with(controller))
        // The wait ensures the screen has loaded and set its default card before a test changes
        // the selection.
        waitFor { view<PaymentSelector>(R.id.paymentSelector).paymentItem is CardMethod }
    }

    private fun confirm() {
        view<LoadingButton>(R.id.confirmButton).button.performClick()
        idle()
    }

    @Test
    fun payPalWithoutALinkedAccountGoesToThePaymentInsteadOfFunding() {
        val fund = FundWalletController.create(quoteId, false)
        open(fund)
        // Switches the selection to PayPal through the view model rather than through the UI.
        fund.viewModel.selectPaymentItem(PaypalMethod(0L))
        confirm()
        // Without a linked PayPal account, confirming moves to the wallet payment confirmation
        // instead.
        waitFor { router.backstack.last().controller() is ConfirmWalletPaymentScene }
        // No wallet was created, since funding did not happen.
        assertTrue(standIn.parking.walletsOf(account.id.toString()).isEmpty())
    }

    @Test
    fun leavingTheScreenRightAfterFundingStaysOnTheScreenBelow() {
        open(FundWalletController.create(quoteId, false))
        confirm()
        // The success image shows that funding has finished.
        waitFor { router.backstack.last().controller().view?.findViewById<View>(R.id.successImage)?.visibility == View.VISIBLE }
        val below = BasePaymentControllerTest.Screen()
        router.setRoot(RouterTransaction.with(below))
        // Three seconds of looper time lets any delayed work posted by the funding screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The back stack must hold only the new root, so nothing navigated after the screen was
        // left.
        assertEquals(listOf(below), router.backstack.map { it.controller() })
    }
}
