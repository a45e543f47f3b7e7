/*
 * Drives the account page and the screens it opens, such as profile, vehicles, SMS preferences and
 * language, the way a user would. It runs against a StandIn server on port 8089 with a signed-in
 * account whose fields the tests read and change directly. setUp starts ControllerActivity, waits
 * for it to start the main screen, keeps that intent for the language test, then adds
 * AccountFragment to the content view. The helpers idle the main looper after each click. waitFor
 * polls for up to 30 seconds because server calls complete on other threads.
 */
package kb

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.auth.TokenRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import sms.ServerError
import sms.SmsPreferencesController
import sms.StoredModel
import sms.ViewState
import stubs.server.Account
import stubs.server.StandIn
import testing.signedInAccount

/** The account page and its screens, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var controller: ActivityController<ControllerActivity>
    /**
     * A getter, so every use reads the activity the controller currently holds.
     */
    private val activity get() = controller.get()
    private lateinit var mainScreen: Intent

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
        controller = Robolectric.buildActivity(ControllerActivity::class.java).setup()
        // signed in, the start goes on to the main screen
        waitFor { shadowOf(activity).nextStartedActivity?.also { mainScreen = it } != null }
        // commitNow adds the fragment synchronously, so its views exist once idle returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, AccountFragment()).commitNow()
        idle()
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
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

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun openProfile() {
        click(R.id.accountProfile)
        // The profile counts as loaded once the user id label shows the account's id.
        waitFor { view<TextView>(R.id.userIdLabel)?.text?.contains(account.id.toString()) == true }
    }

    @Test
    fun profileSavesNameAndEmailAndRejectsAnInvalidEmail() {
        openProfile()
        view<TextView>(R.id.firstNameEditText)!!.text = "Ada"
        view<TextView>(R.id.emailAddressEditText)!!.text = "not-an-email"
        click(R.id.loadingButtonButton)
        // An invalid e-mail stops the whole save, so the server account gets no first name even
        // though one was typed.
        waitFor { "Invalid e-mail address" in texts() }
        assertEquals(null, account.firstName)

        view<TextView>(R.id.emailAddressEditText)!!.text = "ada@example.com"
        click(R.id.loadingButtonButton)
        waitFor { account.email == "ada@example.com" }
        assertEquals("Ada", account.firstName)
    }

    @Test
    fun aPhoneTypedWithoutChoosingACountryIsSavedInTheDefaultOne() {
        // Without a phone and with an e-mail set, the profile's phone field starts empty and can
        // be typed into freely.
        account.phone = null
        account.email = "ada@example.com"
        openProfile()
        view<TextView>(R.id.phoneNumberEditText)!!.text = "919 555 0163"
        click(R.id.loadingButtonButton)
        // "919 555 0163", typed with no country chosen, is saved as "+19195550163".
        waitFor { account.phone == "+19195550163" }
    }

    @Test
    fun signOutReturnsToTheStart() {
        openProfile()
        val toolbar = view<MaterialToolbar>(R.id.toolbar)!!
        // Sign-out is triggered through the toolbar menu and then confirmed in a dialog. The test
        // expects ControllerActivity to be started again and the stored id token to be cleared.
        toolbar.menu.performIdentifierAction(R.id.action_sign_out, 0)
        idle()
        confirmDialog()
        assertEquals(ControllerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        waitFor { TokenRepository(context).load("id_token").blockingGet() == null }
    }

    @Test
    fun deletingTheAccountRemovesItFromTheServer() {
        openProfile()
        click(R.id.removeAccountButton)
        confirmDialog()
        // Deletion is confirmed on the server side by the account's id disappearing from the
        // store.
        waitFor { !standIn.accounts.users.containsKey(account.id.toString()) }
        waitFor { shadowOf(activity).nextStartedActivity != null }
    }

    @Test
    fun vehiclesAreAddedAndDeleted() {
        click(R.id.accountVehicles)
        waitFor { view<View>(R.id.listContainer) != null }
        view<MaterialToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_add_vehicle, 0)
        idle()
        // The plate is typed in lower case and is expected to show in the list as "ABC123".
        view<TextView>(R.id.plateEditText)!!.text = "abc123"
        view<TextView>(R.id.regionEditText)!!.text = "North Carolina"
        click(R.id.saveButton)
        waitFor { "ABC123" in texts() }

        val list = view<RecyclerView>(R.id.listContainer)!!
        // Tapping row 0 opens that vehicle's details, which are filled with its plate.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.itemContainer).performClick()
        waitFor { view<TextView>(R.id.plateEditText)?.text?.toString() == "ABC123" }
        click(R.id.deleteButton)
        // the details screen slides away on the clock; the list's view is made anew when it shows again
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); view<RecyclerView>(R.id.listContainer)?.adapter?.itemCount == 0 }
    }

    @Test
    fun smsPreferencesOfAnUnknownSessionShowAServerError() {
        // A Conductor router is attached to the accountScreens container so that an
        // SmsPreferencesController can be pushed for session id 424242, which the server does not
        // know.
        val router = Conductor.attachRouter(activity, view(R.id.accountScreens)!!, null)
        val sms = SmsPreferencesController.newInstance(424242)
        router.pushController(RouterTransaction.with(sms))
        val states = mutableListOf<ViewState>()
        sms.viewModel.viewState().observeForever(Observer { states += it })
        waitFor { states.lastOrNull() == ServerError }
        // No StoredModel state may appear before or after the ServerError.
        assertFalse(states.any { it is StoredModel })
    }

    @Test
    fun choosingALanguageRecreatesTheMainScreenInIt() {
        // location on: the recreated map page enables the location puck as it starts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is granted and GPS is enabled before the main screen is built.
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The main screen is built from the intent captured in setUp, so it starts exactly as the
        // app started it.
        val main = Robolectric.buildActivity(PagerActivity::class.java, mainScreen).setup()
        waitFor { main.get().findViewById<View>(R.id.mapContainer) != null && main.get().findViewById<View>(R.id.accountLanguage) != null }
        main.get().findViewById<View>(R.id.accountLanguage).performClick()
        // Two languages are expected. Tapping position 1 picks the one saved as "es".
        waitFor { (main.get().findViewById<RecyclerView>(R.id.languageList)?.adapter?.itemCount ?: 0) == 2 }
        val before = main.get()
        main.get().findViewById<RecyclerView>(R.id.languageList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Recreation produces a new activity instance, so the wait is for one that differs from
        // before and has its map ready again.
        waitFor { main.get() !== before && main.get().findViewById<View>(R.id.mapContainer) != null }
        // The choice is stored under "language" in the user_settings preferences and applied to
        // the new activity's configuration. The label then reads "Idioma".
        assertEquals("es", context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("language", null))
        assertEquals("es", main.get().resources.configuration.locales[0].language)
        waitFor { main.get().findViewById<TextView>(R.id.accountLanguage)?.text?.toString() == "Idioma" }
    }
}
