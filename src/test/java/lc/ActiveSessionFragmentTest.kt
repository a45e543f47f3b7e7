package lc

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.checkout.ConfirmWalletPaymentScene
import com.bluelinelabs.conductor.Conductor
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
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
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.Locale
import stubs.server.Account
import stubs.server.StandIn
import testing.signedInAccount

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
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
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

    @Test
    fun theRunningSessionShowsIsValidatedItsReceiptGoesByEmailTimeIsQuotedAndItStops() {
        val sessionId = standIn.parking.addSession(account.id.toString())
        controller = Robolectric.buildActivity(ControllerActivity::class.java).setup()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ActiveSessionFragment()).commitNow()
        waitFor { "Zone 1001 · Tryon St North" in texts() }

        // the user has no e-mail address: the page asks for one, saves it and sends the receipt
        click(R.id.activeSessionReceipt)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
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
        waitFor { view<Button>(R.id.buttonConfirm)?.text?.toString() == "Extend for $1.00" }
        click(R.id.ratePickerPlus)
        assertEquals("Extend for $2.00", view<Button>(R.id.buttonConfirm)!!.text.toString())
        // until the session's end plus the hour chosen, in the zone's time
        val until = standIn.parking.session(sessionId)!!.endTime.plusMinutes(60).atZoneSameInstant(ZoneId.of("America/New_York"))
        assertTrue(view<TextView>(R.id.durationTextUntil)!!.text.endsWith(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.US).format(until)))
        click(R.id.buttonConfirm)
        val router = Conductor.attachRouter(activity, view(R.id.activeSessionScreens)!!, null)
        waitFor { router.backstack.last().controller() is ConfirmWalletPaymentScene }
        router.popToRoot()
        idle()

        // the page loads its session again once add time closes, and stop acts on the loaded session
        var clicked = 0L
        waitFor {
            if (System.currentTimeMillis() - clicked > 1_000) click(R.id.activeSessionStop).also { clicked = System.currentTimeMillis() }
            standIn.parking.session(sessionId)?.isActive == false
        }
        waitFor { "You have no parking session running." in texts() }
    }
}
