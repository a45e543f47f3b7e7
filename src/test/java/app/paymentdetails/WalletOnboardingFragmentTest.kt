/*
 * Walks the onboarding flow that creates the first wallet, against a StandIn server on port 8089,
 * signed in, with one card added before the screen opens. Controllers run on a Conductor router
 * attached to a container laid over ControllerActivity's own content, and view(id) always reads
 * from the controller on top of the back stack. waitFor alternates 500 ms looper advances with
 * short sleeps until a condition holds or 10 seconds pass. Progress is tracked by back-stack size:
 * the offer screen, then payment details, then the payment-method list. Checks read the server's
 * wallets afterwards.
 */
package app.paymentdetails

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import checkoutmethod.CardMethod
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.payment.PaymentSelector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Account
import stubs.server.StandIn
import testing.signedInAccount
import java.time.Duration

/** The first wallet during onboarding, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletOnboardingFragmentTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var activity: ControllerActivity
    private lateinit var router: Router

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
        // A card must exist before the screen opens, because each test waits for the selector to
        // preselect a CardMethod.
        standIn.parking.addCard(account.id.toString())
        activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        // addContentView adds the container on top of the activity's own layout, without replacing
        // it.
        activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        router = Conductor.attachRouter(activity, container, null)
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Fails after 10 seconds of wall time. Each turn advances the looper by 500 ms, so delayed
     * posts fire quickly.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Throws NullPointerException if the top controller's view has not been created yet, so it is
     * only called after a wait.
     */
    private fun <T : View> view(id: Int): T = router.backstack.last().controller().view!!.findViewById(id)

    @Test
    fun choosingAnOfferAReloadAmountAndACardCreatesTheWalletAndEndsOnTheMainScreen() {
        router.setRoot(RouterTransaction.with(WalletOnboardingFragment()))
        waitFor { view<PaymentSelector>(R.id.paymentSelector).paymentItem is CardMethod }

        // reload amount: the third of the offer's charge options
        view<View>(R.id.layoutOfferAmount).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2L)
        idle()
        assertEquals("$50.00", view<TextView>(R.id.tvOfferAmount).text.toString())

        view<LoadingButton>(R.id.confirmButton).button.performClick()
        // Confirming pushes PaymentDetailsController as the second back-stack entry.
        waitFor { router.backstackSize == 2 && router.backstack.last().controller() is PaymentDetailsController }

        // the card: chosen from the payment methods
        view<View>(R.id.paymentItemView).performClick()
        // Tapping the payment item pushes the payment-method list as the third entry; the wait
        // ends once its rows are laid out.
        waitFor { router.backstackSize == 3 && view<RecyclerView>(R.id.recycler).childCount > 0 }
        view<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        // Picking the first row pops back to payment details, with a CardMethod selected.
        waitFor { router.backstackSize == 2 && view<PaymentSelector>(R.id.paymentItemView).paymentItem is CardMethod }

        // the signed-in start has already opened the main screen once: only what follows the payment counts
        generateSequence { shadowOf(activity).nextStartedActivity }.count()
        view<LoadingButton>(R.id.payButton).button.performClick()
        val started = mutableListOf<String>()
        // Each turn drains newly started intents and records their class names, until the main
        // screen shows up among them.
        waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started += it.component?.className.orEmpty() }
            "io.parking.core.ui.scenes.pager.PagerActivity" in started
        }

        // Exactly one wallet must exist, and its recharge amount is the $50 option chosen above.
        assertEquals(50f, standIn.parking.walletsOf(account.id.toString()).single().rechargeAmount)
    }

    @Test
    fun theFirstOffersAcceptedCardIsPreselectedAndTheSelectedOfferTakesItsAcceptedCards() {
        // The first offer takes only mastercard. Its copy, with id 2, accepts only amex, so the
        // two offers accept different cards.
        val first = standIn.parking.offers[0].copy(paymentMethods = arrayListOf("mastercard"), acceptedCards = listOf("mastercard"))
        standIn.parking.offers = listOf(first, first.copy(id = 2, acceptedCards = listOf("amex")))
        val mastercard = standIn.parking.addCard(account.id.toString(), "mastercard")
        router.setRoot(RouterTransaction.with(WalletOnboardingFragment()))
        waitFor { view<PaymentSelector>(R.id.paymentSelector).paymentItem is CardMethod && view<ViewPager>(R.id.carousel).adapter != null }
        // The preselected card is the mastercard one, matching the first offer's accepted cards.
        assertEquals(mastercard.id, (view<PaymentSelector>(R.id.paymentSelector).paymentItem as CardMethod).card.id)

        // Moving the carousel to the second offer before confirming should hand on that offer's
        // accepted cards.
        view<ViewPager>(R.id.carousel).currentItem = 1
        view<LoadingButton>(R.id.confirmButton).button.performClick()
        waitFor { router.backstackSize == 2 }
        // The next controller receives the second offer's accepted cards in its
        // WALLET_PAYMENT_OPTIONS argument.
        assertEquals(listOf("amex"), router.backstack.last().controller().args.getStringArrayList("WALLET_PAYMENT_OPTIONS"))
    }
}
