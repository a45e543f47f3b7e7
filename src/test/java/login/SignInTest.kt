/*
 * Drives the sign-in flow of ControllerActivity under Robolectric against a StandIn server, then
 * checks both the screens shown and what the StandIn recorded. Each test launches the activity, or
 * sets a chosen controller as the router root. It then moves through the screens with the private
 * helpers: type into and click the top controller's views, drain the main looper with idle, and
 * poll with waitFor until the expected controller is attached. The codes the app asks for are read
 * back from standIn.accounts, so a test types the same code the server issued.
 */
package login

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.card.AddCardFragment
import app.paymentdetails.PaymentDetailsController
import app.paymentdetails.WalletOnboardingFragment
import app.profile.ProfileController
import checkoutmethod.CardMethod
import io.parking.core.ui.widgets.payment.PaymentSelector
import testing.texts
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkomaha.R
import documents.DocumentAcceptController
import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.splash.SplashFragment
import io.parking.core.ui.scenes.splash.SplashViewModel
import io.parking.core.ui.widgets.LoadingButton
import login.entercode.EnterCodeFragment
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import pinentry.PinEntryController
import pinentry.PinEntryViewModel
import stubs.server.StandIn
import zb.EmailGetStartedController

/**
 * Play services' SMS Retriever, which has no Play services to talk to under Robolectric: it starts
 * listening at once. The SMS itself is the broadcast that Play services would send.
 */
@Implements(className = "com.google.android.gms.internal.auth-api-phone.zzab")
class ShadowSmsRetrieverClient {
    /**
     * Tasks.forResult returns a task that has already succeeded, so any listener the app adds to
     * it runs without a Play services connection.
     */
    @Implementation
    fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)
}

/** Sign-in from the launcher against the server stand-in: terms, get started, code, PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSmsRetrieverClient::class])
class SignInTest {
    private val phone = "+15555550100"
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own StandIn
     * with no accounts or codes left over from another test.
     */
    private val standIn = StandIn()
    private lateinit var controller: ActivityController<ControllerActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // The server is started before any test launches the activity, so the app's first requests
        // find it already listening on this port.
        standIn.start(8089)
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun launch() {
        // setup() takes the activity through create, start and resume, and idle then runs the work
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(ControllerActivity::class.java).setup()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        // Polls for up to ten seconds and then fails the test. Server answers arrive off the main
        // thread, so each round idles the looper to run what they posted, then sleeps 5 ms so that
        // other work can advance.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle()
            Thread.sleep(5)
        }
    }

    private fun top(): Controller? = activity.router.backstack.lastOrNull()?.controller()

    /**
     * Also requires isAttached, so the controller's view exists before view() dereferences it with
     * !!.
     */
    private inline fun <reified T : Controller> waitForScreen() = waitFor { top() is T && top()!!.isAttached }

    private fun <T : View> view(id: Int): T = top()!!.view!!.findViewById(id)

    private fun type(id: Int, text: String) {
        val field = view<EditText>(id)
        // The field is focused first, as it would be for a user. After the text is set, the looper
        // is drained so that any work posted in response runs before the caller's next step.
        field.requestFocus()
        field.setText(text)
        idle()
    }

    private fun errorText() = view<TextView>(R.id.errorText).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Reads each document to its end and accepts it, which leads to the get-started screen. */
    private fun acceptTerms() {
        waitForScreen<DocumentAcceptController>()
        // Two documents are shown one after the other; the first test later expects both tos-1 and
        // pp-1 among the account's accepted terms.
        repeat(2) {
            waitFor { top()!!.view!!.findViewById<WebView>(R.id.webView) != null }
            // Scrolling stands for reading the document to its end; the assertion that follows
            // checks that the accept button is then enabled.
            view<WebView>(R.id.webView).scrollTo(0, 1)
            val accept = view<LoadingButton>(R.id.acceptButton)
            assertTrue(accept.isEnabled)
            accept.button.performClick()
            idle()
        }
        waitForScreen<EmailGetStartedController>()
    }

    private fun askForCode(contact: String) {
        type(R.id.contactEditText, contact)
        view<LoadingButton>(R.id.sendCodeButton).button.performClick()
        idle()
    }

    /** Asks for a code for [phone] and types it in, which leads to the PIN screen. */
    private fun confirmPhone() {
        askForCode(phone)
        waitForScreen<EnterCodeFragment>()
        // Reads the code the StandIn issued for this number; getValue throws if no code was
        // issued, which fails the test.
        type(R.id.editPinHidden, standIn.accounts.codes.getValue(phone))
        waitForScreen<PinEntryController>()
    }

    private fun typePin(pin: String) = type(R.id.editPinHidden, pin)

    private fun landedOnMain() {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("io.parking.core.ui.scenes.pager.PagerActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** After the PIN, the set-up: profile (the phone number is the account's), card, wallet offer and reload amount, payment. */
    @Test
    fun newUserAcceptsTheTermsSignsUpWithCodeAndPinAndSetsUpProfileCardAndWallet() {
        launch()
        acceptTerms()
        confirmPhone()
        typePin("2580")
        waitFor { view<TextView>(R.id.titleText).text == activity.getString(R.string.page_title_confirm_pin) }
        typePin("2580")

        waitForScreen<ProfileController>()
        waitFor { !view<EditText>(R.id.phoneNumberEditText).isEnabled } // the account's number, locked
        type(R.id.firstNameEditText, "Pat")
        type(R.id.lastNameEditText, "Lee")
        type(R.id.emailAddressEditText, "pat@example.com")
        view<LoadingButton>(R.id.saveProfileButton).button.performClick()

        waitForScreen<AddCardFragment>()
        type(R.id.cardNumber, "4242424242424242")
        type(R.id.expiration, "1230")
        type(R.id.cvv, "123")
        type(R.id.zipCodeEditText, "28202")
        view<LoadingButton>(R.id.submit).button.performClick()

        waitForScreen<WalletOnboardingFragment>()
        // Waits until the card just added is the selected payment and the carousel lists $20.00,
        // the amount the summary later shows as the wallet funds.
        waitFor { view<PaymentSelector>(R.id.paymentSelector).paymentItem is CardMethod && "$20.00" in texts(view(R.id.carousel)) }
        // Opens the list of reload amounts; the item clicked in the dialog is saved as the
        // wallet's rechargeAmount, which is checked as 50 at the end.
        view<View>(R.id.layoutOfferAmount).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2L) // $50
        idle()
        view<LoadingButton>(R.id.confirmButton).button.performClick()

        waitForScreen<PaymentDetailsController>()
        // The summary views' texts, collected by texts() in layout order. The first is empty, and
        // the funds, balance and last entry are all 20.00, the carousel amount rather than the 50
        // reload amount.
        assertEquals(listOf("", "Wallet funds: 20.00", "Wallet balance: 20.00", "20.00"), texts(view(R.id.summaryView)))
        waitFor { view<PaymentSelector>(R.id.paymentItemView).paymentItem is CardMethod }
        view<LoadingButton>(R.id.payButton).button.performClick()

        landedOnMain()
        val account = standIn.accounts.byContact(phone)!!
        assertEquals("2580", account.pin)
        assertEquals(setOf("tos-1", "pp-1"), account.acceptedTerms)
        assertEquals("Pat", account.firstName)
        // single() also checks that the set-up created exactly one wallet for the account.
        val wallet = standIn.parking.walletsOf(account.id.toString()).single()
        assertEquals(20f, wallet.balance)
        assertEquals(50f, wallet.rechargeAmount)
    }

    @Test
    fun returningUserSignsInWithThePinPastTheErrors() {
        // The account exists before launch, so the PIN screen reached below shows the login title
        // instead of asking for a new PIN.
        standIn.accounts.create(null, phone, "2580")
        launch()
        acceptTerms()
        askForCode("")
        assertEquals(activity.getString(R.string.error_contact_required), view<TextInputLayout>(R.id.contactInputLayout).error)
        askForCode("car-park")
        assertEquals(activity.getString(R.string.invalid_phone_number), view<TextInputLayout>(R.id.contactInputLayout).error)
        askForCode(phone)
        waitForScreen<EnterCodeFragment>()
        // Only the valid number led to a code, so neither refused attempt made the StandIn issue
        // one.
        assertEquals(setOf(phone), standIn.accounts.codes.keys)

        val code = standIn.accounts.codes.getValue(phone)
        // Picks a code that is sure to differ from the issued one: 000000, or 111111 when 000000
        // is the real code.
        type(R.id.editPinHidden, if (code == "000000") "111111" else "000000")
        waitFor { errorText() == activity.getString(R.string.error_invalid_code) }
        type(R.id.editPinHidden, code)
        waitForScreen<PinEntryController>()
        assertEquals(activity.getString(R.string.login), view<TextView>(R.id.titleText).text)

        typePin("1111")
        waitFor { errorText() == activity.getString(R.string.wrong_pin) }
        typePin("2580")
        landedOnMain()
    }

    @Test
    fun returningUserResetsThePin() {
        standIn.accounts.create(null, phone, "2580")
        launch()
        acceptTerms()
        confirmPhone()
        // Reset asks for confirmation in an AlertDialog; its positive button starts the reset, and
        // the same screen then shows the reset title.
        view<View>(R.id.resetButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { view<TextView>(R.id.titleText).text == activity.getString(R.string.reset_pin) }
        typePin("3691")
        view<LoadingButton>(R.id.submitButton).button.performClick()
        waitFor { view<TextView>(R.id.titleText).text == activity.getString(R.string.page_title_confirm_pin) }
        typePin("3691")
        view<LoadingButton>(R.id.submitButton).button.performClick()
        landedOnMain()
        assertEquals("3691", standIn.accounts.byContact(phone)!!.pin)
    }

    @Test
    fun termsOpenedWithTheDefaultArgumentsLeadToGetStartedAndANumberWithoutCountryShowsAsTyped() {
        launch()
        // setRoot replaces the backstack that launch built, so the terms controller runs with the
        // arguments create() gives by default.
        activity.router.setRoot(RouterTransaction.with(DocumentAcceptController.create()))
        acceptTerms()
        // the device's locale names no country, so the number cannot be formatted
        activity.router.setRoot(RouterTransaction.with(EnterCodeFragment.newInstance("5555550100", "", AuthService.Method.PHONE)))
        waitForScreen<EnterCodeFragment>()
        assertTrue("5555550100" in view<TextView>(R.id.instructionsText).text)
    }

    @Test
    fun anOldAppIsAskedToUpdate() {
        standIn.accounts.minimumAppVersion = "1.10"
        launch()
        val splash = activity.router.backstack.first().controller() as SplashFragment
        waitFor { splash.splashViewModel.splashStep.value == SplashViewModel.SplashStep.UPDATE_REQUIRED }
        // Versions are compared by number in each dotted part. As text, 1.9 would sort after 1.10,
        // but 9 is less than 10, so 1.9 counts as older.
        assertTrue(SplashViewModel.isOlder("1.9", "1.10"))
        idle()
        assertTrue(top() is SplashFragment)
    }

    @Test
    fun theCodeIsSentAgainAndFilledInFromTheSms() {
        launch()
        // A known code is planted before the screen opens, so the wait below can tell when the
        // resend has replaced it.
        standIn.accounts.codes[phone] = "000000"
        activity.router.setRoot(RouterTransaction.with(EnterCodeFragment.newInstance(phone, "US", AuthService.Method.PHONE)))
        waitForScreen<EnterCodeFragment>()

        view<View>(R.id.mfaButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as com.google.android.material.bottomsheet.BottomSheetDialog)
            .findViewById<View>(android.R.id.content)!!.let { content ->
                val rows = ArrayList<View>()
                content.findViewsWithText(rows, activity.getString(R.string.resend_text), View.FIND_VIEWS_WITH_TEXT)
                rows.single().performClick()
            }
        waitFor { standIn.accounts.codes[phone] != "000000" }
        val code = standIn.accounts.codes.getValue(phone)

        // Play services hands the SMS to the app's receiver, which passes it on to the screen
        val sms = Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status(CommonStatusCodes.SUCCESS))
            .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your parking code is $code")
        // The extras follow the SMS Retriever broadcast: a success status and the message text
        // that carries the new code.
        RuntimeEnvironment.getApplication().sendBroadcast(sms)
        // the code filled in is checked at once: the server took it and the PIN is asked for
        waitForScreen<PinEntryController>()
        // The StandIn drops a code once it has been accepted, so its absence shows that the
        // filled-in code reached the server.
        assertEquals(null, standIn.accounts.codes[phone])
    }

    @Test
    fun aConfirmationThatDiffersFromTheNewPinIsRefused() {
        launch()
        activity.router.setRoot(RouterTransaction.with(
            PinEntryController.create(AuthService.Method.PHONE, phone, "temp", false, PinEntryViewModel.Mode.Create)
        ))
        waitForScreen<PinEntryController>()
        typePin("2580")
        waitFor { view<TextView>(R.id.titleText).text == activity.getString(R.string.page_title_confirm_pin) }
        typePin("2581")
        waitFor { errorText() == activity.getString(R.string.pin_match_error) }
        assertEquals(null, standIn.accounts.byContact(phone))
    }
}
