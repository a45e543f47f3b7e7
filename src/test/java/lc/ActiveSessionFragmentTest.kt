/*
 * Drives the active-session page against a StandIn server on port 8089 with a signed-in account.
 * Sessions, cards, zones and SMS settings are seeded and read through standIn.parking, while the
 * page is driven by clicks with the main looper idled after each one. openPage builds
 * ControllerActivity, adds ActiveSessionFragment to its content view and waits for the loaded zone
 * text. Screens opened over the page, such as add time, checkout and SMS preferences, live in a
 * Conductor router on the activeSessionScreens container. pageRouter reaches that router, and the
 * tests read its backstack to tell which screen is showing.
 */
package lc

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import app.checkout.ConfirmWalletPaymentScene
import com.bluelinelabs.conductor.Conductor
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
import lorvotor.LorvoTorViewModel.ViewState.ErrorType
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import sms.SmsPreferencesController
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.Locale
import stubs.server.Account
import stubs.server.StandIn
import testing.signedInAccount
import java.time.Duration

/** The active-session page, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActiveSessionFragmentTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var controller: ActivityController<ControllerActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // On timeout, the failure message lists every text on screen, which shows what the
            // page was stuck on.
            if (System.currentTimeMillis() > end) fail("timed out; screen shows ${texts()}")
            idle()
            Thread.sleep(5)
        }
    }

    private fun <T : View> view(id: Int): T? = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id)!!.performClick()
        idle()
    }

    private fun texts(view: View = activity.window.decorView) = testing.texts(view)

    private fun openPage(): ActiveSessionFragment {
        controller = Robolectric.buildActivity(ControllerActivity::class.java).setup()
        val page = ActiveSessionFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // The page is ready once it shows the session's zone and name from the server.
        waitFor { "Zone 1001 · Tryon St North" in texts() }
        return page
    }

    /**
     * Called again wherever it is needed. The tests read this router's backstack to see the
     * screens stacked over the page.
     */
    private fun pageRouter() = Conductor.attachRouter(activity, view(R.id.activeSessionScreens)!!, null)

    @Test
    fun theRunningSessionShowsIsValidatedItsReceiptGoesByEmailTimeIsQuotedAndItStops() {
        // addSession returns the id that is later used to read the session back from the server.
        val sessionId = standIn.parking.addSession(account.id.toString())
        openPage()

        // the user has no e-mail address: the page asks for one, saves it and sends the receipt
        click(R.id.activeSessionReceipt)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The account has no e-mail, so the receipt request opens a dialog asking for one.
        // Confirming it both saves the address and sends the receipt.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.emailAddressEditText)!!.text = "ada@example.com"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "Your receipt is on its way to your e-mail." in texts() }
        assertEquals("ada@example.com", account.email)

        // a validation code adds its free hour
        val end = standIn.parking.session(sessionId)!!.endTime
        view<TextView>(R.id.activeSessionValidationCode)!!.text = "validate60"
        click(R.id.activeSessionValidate)
        waitFor { standIn.parking.session(sessionId)!!.endTime == end.plusMinutes(60) }

        // add time: the quote's price follows the duration, confirming opens checkout
        click(R.id.activeSessionAddTime)
        // The first quote is $1.00, and one step up with the plus button makes it $2.00.
        waitFor { view<Button>(R.id.buttonConfirm)?.text?.toString() == "Extend for $1.00" }
        click(R.id.ratePickerPlus)
        assertEquals("Extend for $2.00", view<Button>(R.id.buttonConfirm)!!.text.toString())
        // until the session's end plus the hour chosen, in the zone's time
        val until = standIn.parking.session(sessionId)!!.endTime.plusMinutes(60).atZoneSameInstant(ZoneId.of("America/New_York"))
        assertTrue(view<TextView>(R.id.durationTextUntil)!!.text.endsWith(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.US).format(until)))
        // a second tap before the quote arrives opens checkout once
        view<View>(R.id.buttonConfirm)!!.performClick()
        click(R.id.buttonConfirm)
        val router = pageRouter()
        waitFor { router.backstack.last().controller() is ConfirmWalletPaymentScene }
        // The pause and the 1-second clock advance give any second checkout push time to land
        // before the screens are counted.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, router.backstack.count { it.controller() is ConfirmWalletPaymentScene })
        // popToRoot closes checkout and add time, which brings the page back.
        router.popToRoot()
        idle()

        // the page loads its session again once add time closes, and stop acts on the loaded session
        var clicked = 0L
        // Stop is clicked again at most once a second until the server marks the session inactive,
        // since a click may land before the page has reloaded its session.
        waitFor {
            if (System.currentTimeMillis() - clicked > 1_000) click(R.id.activeSessionStop).also { clicked = System.currentTimeMillis() }
            standIn.parking.session(sessionId)?.isActive == false
        }
        waitFor { "You have no parking session running." in texts() }
    }

    @Test
    fun smsPreferencesOfTheRunningSessionAreSavedAndCloseToThePage() {
        val sessionId = standIn.parking.addSession(account.id.toString())
        openPage()
        click(R.id.activeSessionSms)
        // The phone is shown in national form. Saving stores it as "+12015550123", with both
        // switches on by default.
        waitFor { view<TextView>(R.id.phoneNumberEditText)?.text?.toString() == "2015550123" }
        assertTrue(view<SwitchCompat>(R.id.swReceipts)!!.isChecked)

        view<SwitchCompat>(R.id.swReceipts)!!.isChecked = false
        click(R.id.btnConfirm)
        waitFor { standIn.parking.smsSettings(sessionId)?.receiptsEnabled == false }
        assertEquals("+12015550123", standIn.parking.smsSettings(sessionId)!!.phone)
        // The reminders switch was left alone, so it stays enabled.
        assertTrue(standIn.parking.smsSettings(sessionId)!!.remindersEnabled)
        // A backstack of one means only the root remains and the preferences screen has closed.
        waitFor { pageRouter().backstackSize == 1 }

        // an e-mail user empties the number: Save asks for one while a switch is on and sends nothing
        account.phone = null
        account.email = "ada@example.com"
        // the page reloads its session first
        waitFor {
            // SMS preferences are reopened only when the router is back at its root, so the same
            // screen is never pushed twice.
            if (pageRouter().backstackSize == 1) click(R.id.activeSessionSms)
            view<TextView>(R.id.phoneNumberEditText)?.text?.toString() == "2015550123"
        }
        click(R.id.clearButton)
        click(R.id.btnConfirm)
        waitFor { "A mobile number is required for SMS" in texts() }
        assertTrue(pageRouter().backstack.last().controller() is SmsPreferencesController)
        // The blocked save sent nothing, so the server still holds the old number.
        assertEquals("+12015550123", standIn.parking.smsSettings(sessionId)!!.phone)

        // with both switches off it is saved
        view<SwitchCompat>(R.id.swReminders)!!.isChecked = false
        click(R.id.btnConfirm)
        waitFor { standIn.parking.smsSettings(sessionId)?.remindersEnabled == false }
        // With both switches off, the empty number is saved as "".
        assertEquals("", standIn.parking.smsSettings(sessionId)!!.phone)
        waitFor { pageRouter().backstackSize == 1 }
    }

    @Test
    fun aSavedSessionIsListedParksAgainThroughCheckoutAndIsDeleted() {
        standIn.parking.addSession(account.id.toString())
        // A card is added so that checkout has a payment method to choose.
        standIn.parking.addCard(account.id.toString())
        val page = openPage()
        click(R.id.activeSessionSave)
        // Saving adds the session's zone, space and duration to the list.
        waitFor { "Zone 1001 · Tryon St North\n101 · 60 min" in texts() }

        // stopped, the session stays as the last one; park again on the saved one opens checkout, paying starts it
        click(R.id.activeSessionStop)
        waitFor { "Last session: Zone 1001 · Tryon St North · 101" in texts() }
        click(R.id.savedSessionParkAgain)
        val router = pageRouter()
        waitFor { router.backstack.last().controller() is ConfirmWalletPaymentScene }
        val screen = router.backstack.last().controller() as ConfirmWalletPaymentScene
        waitFor { screen.view?.findViewById<TextView>(R.id.totalFee)?.text?.contains("2.35") == true }
        // Opens the payment selector, picks its first row and waits to be returned to the same
        // checkout screen.
        screen.paymentSelector.performClick()
        fun list() = router.backstack.last().controller().view?.findViewById<RecyclerView>(R.id.recycler)
        waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { router.backstack.last().controller() === screen }
        // Notification permission is granted before paying.
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        screen.confirmButton.getButton()!!.performClick()
        // Session details becoming visible means the paid session has started.
        waitFor { view<View>(R.id.activeSessionDetails)?.visibility == View.VISIBLE }

        // a failed quote shows its error, which is then cleared
        standIn.parking.zones[0].zone = standIn.parking.zones[0].zone.copy(isOpen = false)
        click(R.id.savedSessionParkAgain)
        // the snackbar of the started session hides first
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); "This zone is closed." in texts() }
        waitFor { page.viewModel.getState().value!!.errorType == ErrorType.NONE }

        click(R.id.savedSessionDelete)
        // Deleting the saved session removes its text from the page.
        waitFor { view<View>(R.id.savedSessionText) == null }
    }
}
