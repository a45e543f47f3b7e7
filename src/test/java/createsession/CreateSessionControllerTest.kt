/*
 * Drives the create-session screen of ControllerActivity end to end under Robolectric, against a
 * StandIn server on port 8089 and a signed-in account made in setUp. Each test builds the activity
 * with the CREATE_SESSION_CONTROLLER extra, types a zone number into the hidden zone field, and
 * then waits for screen texts, dialogs or the router's top controller to change. waitFor is the
 * only synchronisation: it runs the paused main looper and sleeps until its condition holds or ten
 * seconds pass, so server replies arriving on other threads get delivered. park takes the duration
 * step to the checkout scene, and two of the tests go on from there.
 */
package createsession

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.checkout.ConfirmWalletPaymentScene
import app.payments.wallet.FundWalletController
import checkoutmethod.CardMethod
import checkoutmethod.WalletSelectorItem
import app.checkout.PaymentListController
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.server.Account
import stubs.server.StandIn
import java.time.Duration
import testing.signedInAccount

/** Starting a session from the launcher activity's create-session flag, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreateSessionControllerTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server object;
     * setUp starts it and tearDown shuts it down.
     */
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var controller: ActivityController<ControllerActivity>
    /**
     * Reads controller on every use, so it works only after a test has assigned controller; any
     * earlier use throws UninitializedPropertyAccessException.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
    }

    @After
    fun tearDown() = standIn.shutdown()

    /**
     * Runs the tasks already due on the paused main looper; delayed tasks whose time has not come
     * stay queued, which is why the wallet test calls idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The condition is checked before any idling, so a condition that already holds returns at
     * once; otherwise each round runs due main-looper tasks and sleeps 5 ms so network threads can
     * post their results. After 10,000 ms the test fails, and the message lists the texts on
     * screen to show where the flow stopped.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out; screen shows ${texts()}")
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Defaults to the whole activity window; a dialog has its own window, so its texts are read by
     * passing that window's decor view.
     */
    private fun texts(view: View = activity.window.decorView) = testing.texts(view)

    /**
     * Waits for the zone field to become visible, since it may not be when this is called, then
     * types the number and sends IME_ACTION_DONE to submit it. idle only runs the resulting
     * main-thread work; the server's answer still needs a waitFor by the caller.
     */
    private fun typeZone(number: String) {
        waitFor { activity.findViewById<EditText>(R.id.hiddenZoneText)?.visibility == View.VISIBLE }
        val input = activity.findViewById<EditText>(R.id.hiddenZoneText)
        input.setText(number)
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
    }

    @Test
    fun aTypedZoneIsCheckedThenVehicleAndDurationAreQuotedAndParkingGoesToCheckout() {
        // The vehicle is added before the activity starts, so the duration step can show it
        // together with its jurisdiction.
        standIn.parking.addVehicle(account.id.toString(), "ABC123")
        val intent = Intent(context, ControllerActivity::class.java)
            .putExtra(ControllerActivity.CONTROLLER_KEY, ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
        controller = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup()

        typeZone("9999")
        waitFor { "That zone does not exist." in texts() }
        // After the not-found message the loader must be hidden again, as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.loader).visibility)
        typeZone("1003")
        waitFor { "This zone is closed: parking cannot be started here now." in texts() }

        // two zones share the number: the user is asked which one
        typeZone("2000")
        // The multi-zone picker is a dialog, so it is found through ShadowDialog instead of the
        // activity's views.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Several zones numbered 2000", dialog.findViewById<TextView>(R.id.zoneMultiOptionTitle).text.toString())
        // Cancelling leaves the screen on the zone field, so the next typeZone can enter another
        // number.
        dialog.findViewById<View>(R.id.buttonCancel).performClick()
        idle()

        // the duration step: the first duration is picked and quoted, + picks the next one
        typeZone("1001")
        waitFor { "Zone 1001 · Tryon St North" in texts() && "ABC123, North Carolina" in texts() }
        // Every duration change asks for a new quote, so each total is awaited rather than read at
        // once: $1.35 for the first duration, then $2.35 for the next one.
        waitFor { total() == "$1.35" }
        activity.findViewById<View>(R.id.ratePickerPlus).performClick()
        waitFor { total() == "$2.35" && durationFor() == "1 hour" }
        // Child 1 of the shortcut row is the second pill, whose quote must come to $4.35.
        activity.findViewById<ViewGroup>(R.id.shortcutPicker).getChildAt(1).performClick() // the "2 hours" pill
        // quoteMinutes checks that the quote held by the view model covers 120 minutes, not just
        // that the label reads 2 hours.
        waitFor { total() == "$4.35" && durationFor() == "2 hours" && quoteMinutes() == 120L }

        // the zone's information, over the duration step, which keeps its choice
        activity.findViewById<View>(R.id.infoButton).performClick()
        waitFor { activity.findViewById<TextView>(R.id.zoneAddress)?.text?.toString() == "Tryon St North, Charlotte, NC" }
        activity.findViewById<View>(R.id.closeButton).performClick()
        // Closing the zone info must leave the two-hour $4.35 quote in place, not fall back to the
        // first duration.
        waitFor { total() == "$4.35" }

        park()
    }

    /** Paid at checkout, the user is back on the main screen (open under the create-session screen), on its active-session page. */
    @Test
    fun editParkingReturnsToTheDurationAndPayingShowsTheSessionOnTheMainScreen() {
        standIn.parking.addVehicle(account.id.toString(), "ABC123")
        standIn.parking.addCard(account.id.toString())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // The main screen is set up first and its page "f1" given a view, then it is moved to page
        // 0 and stopped, so it sits under the create-session activity; "f0" and "f1" are the tags
        // ViewPager2 gives its page fragments.
        val mainScreen = Robolectric.buildActivity(PagerActivity::class.java).setup()
        val main = mainScreen.get()
        waitFor { main.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        main.findViewById<ViewPager2>(R.id.pager).currentItem = 0 // on the map, whose zone sheet starts parking
        waitFor { main.supportFragmentManager.findFragmentByTag("f0")?.lifecycle?.currentState == Lifecycle.State.RESUMED }
        mainScreen.pause().stop()

        val intent = Intent(context, ControllerActivity::class.java)
            .putExtra(ControllerActivity.CONTROLLER_KEY, ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
        controller = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup()
        typeZone("1001")
        waitFor { total() == "$1.35" }
        activity.findViewById<View>(R.id.ratePickerPlus).performClick()
        // Waiting on quoteMinutes as well as the total makes sure the held quote is the one-hour
        // one before parking.
        waitFor { total() == "$2.35" && quoteMinutes() == 60L }
        park()

        // Edit parking goes back from checkout to the duration step, which must still show the
        // one-hour choice and its $2.35 total.
        activity.findViewById<View>(R.id.editParkingButton).performClick()
        waitFor { total() == "$2.35" && durationFor() == "1 hour" }
        val checkout = park()
        checkout.paymentSelector.performClick()
        // Looks up the payment list's recycler on each call and returns null while the top
        // controller is not a PaymentListController or has no view yet.
        fun list() = (activity.router.backstack.last().controller() as? PaymentListController)?.view?.findViewById<RecyclerView>(R.id.recycler)
        waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        // Choosing the first payment item must pop back to the very same checkout instance, which
        // is compared by identity.
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.router.backstack.last().controller() === checkout }
        checkout.confirmButton.getButton()!!.performClick()

        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started the
        // one time it comes back non-null.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(PagerActivity::class.java.name, started!!.component!!.className)
        // CLEAR_TOP together with SINGLE_TOP brings the existing PagerActivity to the front
        // instead of making a new one, which is why the stopped main screen is resumed here rather
        // than built again.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started!!.flags)
        assertTrue(activity.isFinishing)
        mainScreen.restart().resume() // the main screen is back in front
        waitFor { "Zone 1001 · Tryon St North" in testing.texts(main.window.decorView) && main.findViewById<ViewPager2>(R.id.pager).currentItem == 1 }
    }

    /** A zone picked among several goes on, and the screen no longer counts the picker as showing. */
    @Test
    fun aZonePickedAmongSeveralIsSelected() {
        val intent = Intent(context, ControllerActivity::class.java)
            .putExtra(ControllerActivity.CONTROLLER_KEY, ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
        controller = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup()
        typeZone("2000")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Position 1 is the second zone in the picker; the row view passed to performItemClick is
        // built from the adapter.
        val list = dialog.findViewById<ListView>(R.id.zoneMultliZoneListView)
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        // The create-session controller is the router's root, first in the backstack, even while
        // other controllers are pushed above it.
        val screen = activity.router.backstack.first().controller() as CreateSessionController
        waitFor { screen.viewModel.stateLiveData().value?.zone()?.name == "Bearden Park West" }
        // Once a zone is confirmed, the screen must no longer count the picker dialog as showing.
        assertFalse(screen.isDialogShowing())
    }

    /**
     * Gives null while the total view is absent, so waitFor comparisons simply stay false.
     */
    private fun total() = activity.findViewById<TextView>(R.id.quoteTotal)?.text?.toString()

    /** The length of the quote that the duration step holds, which it selects again when it is shown again. */
    private fun quoteMinutes() = (activity.router.backstack.first().controller() as CreateSessionController)
        .viewModel.stateLiveData().value?.quote()?.let { (it.endTime.toEpochSecond() - it.startTime.toEpochSecond()) / 60 }

    /**
     * Gives null while the duration label is absent, like total.
     */
    private fun durationFor() = activity.findViewById<TextView>(R.id.durationTextFor)?.text?.toString()

    /** Park on the duration step opens the checkout of its quote. */
    private fun park(): ConfirmWalletPaymentScene {
        // Location services are switched on in the shadow LocationManager before Park is pressed.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        activity.findViewById<View>(R.id.parkButton).findViewById<View>(R.id.loadingButtonButton).performClick()
        // Waits for both the checkout scene on top and a non-empty fee, so the scene has loaded
        // its quote before the caller works with it.
        waitFor { activity.router.backstack.last().controller() is ConfirmWalletPaymentScene && activity.findViewById<TextView>(R.id.totalFee)?.text?.isNotEmpty() == true }
        return activity.router.backstack.last().controller() as ConfirmWalletPaymentScene
    }

    /** A wallet-only zone asks for a wallet: one is funded from the saved card, then the quote's checkout pays from it. */
    @Test
    fun aWalletOnlyZoneFundsANewWalletAndItsCheckoutPaysFromIt() {
        standIn.parking.addVehicle(account.id.toString(), "ABC123")
        // The saved card is kept so the wallet can later be checked to have been funded from it.
        val card = standIn.parking.addCard(account.id.toString())
        val intent = Intent(context, ControllerActivity::class.java)
            .putExtra(ControllerActivity.CONTROLLER_KEY, ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
        controller = Robolectric.buildActivity(ControllerActivity::class.java, intent).setup()
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // The router's top controller, read again on each call as screens are pushed and popped.
        fun top() = activity.router.backstack.last().controller()

        typeZone("1002")
        // Zone 1002 asks for a wallet, so a dialog showing Wallet required offers ways to fund
        // one, which are then found by their text in the dialog's own window.
        waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && "Wallet required" in texts(it.window!!.decorView) } == true }
        val options = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(options, "Credit card", View.FIND_VIEWS_WITH_TEXT)
        options.first().performClick()
        // The fund-wallet screen must be attached and already have the saved card selected before
        // its confirm button is pressed.
        waitFor { (top() as? FundWalletController)?.let { it.isAttached && it.paymentSelector.paymentItem is CardMethod } == true }
        (top() as FundWalletController).confirmButton.button.performClick()
        waitFor { top().view!!.findViewById<TextView>(R.id.balance).text.toString() == "$20.35" } // funded: the offer's cost
        // idleFor moves the paused looper's clock forward, so tasks delayed by up to two seconds
        // run; plain idle would leave them queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the funded wallet shows, then the checkout opens

        waitFor { (top() as? ConfirmWalletPaymentScene)?.viewModel?.quote?.value != null }
        val checkout = top() as ConfirmWalletPaymentScene
        // The checkout preselects the one wallet the server holds for the account.
        assertEquals(standIn.parking.walletsOf(account.id.toString()).single().id, (checkout.paymentSelector.getPaymentItem() as WalletSelectorItem).wallet().id)
        val total = checkout.viewModel.quote.value!!.paymentOptions!!.first().total!!
        checkout.confirmButton.getButton()!!.performClick()
        // Waits on the server's record rather than the screen, until the payment brings the
        // balance below the funded 20.35.
        waitFor { standIn.parking.walletsOf(account.id.toString()).single().balance < 20.35f }
        val wallet = standIn.parking.walletsOf(account.id.toString()).single()
        assertEquals(card.id, wallet.card!!.id)
        // For example, a total of 2.35 would leave 18.00; the 0.001 tolerance absorbs float
        // rounding.
        assertEquals(20.35f - total, wallet.balance, 0.001f)
    }
}
