/*
 * Tests BasePaymentController through Screen, a minimal subclass that becomes the Conductor root
 * on a plain Activity. The main looper is idled before each test, so Screen is attached and its
 * view exists. Screen observes a LiveData in initPayments, with itself as lifecycle owner, and
 * records each value. WalletControllersTest reuses it as a neutral screen to navigate to.
 * PaymentsClient.readyToPay is static state, so it is reset after each test to keep Google Pay
 * readiness from carrying over.
 */
package app.payment.ui

import android.app.Activity
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasePaymentControllerTest {

    /**
     * Records what its observer receives, so tests can see delivery through the controller's
     * lifecycle.
     */
    class Screen : BasePaymentController() {
        val source = MutableLiveData<String>()
        val seen = mutableListOf<String>()

        override fun initPayments() {
            // Passing this as the owner ties delivery to the controller's lifecycle, so values
            // arrive only while the screen is shown.
            source.observe(this) { seen += it }
        }

        override fun createView(inflater: LayoutInflater, container: ViewGroup): View = FrameLayout(container.context)
    }

    private lateinit var screen: Screen

    @Before
    fun showScreen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        screen = Screen()
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(screen))
        // Runs the posted root transaction, so Screen's view exists before any test acts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun notReadyToPay() {
        // Resets the static flag that the sorting test sets to true.
        PaymentsClient.readyToPay = false
    }

    @Test
    fun observersOfTheScreenGetValuesWhileItIsShown() {
        screen.source.value = "quote"

        assertEquals(listOf("quote"), screen.seen)
    }

    @Test
    fun paymentTypesAreNamedAndSortedAndGooglePayNeedsReadiness() {
        val types = listOf("visa", "mastercard", "paypal", "googlepay", "bitcoin", "VISA")

        // Of the six names, only PayPal and card come back: visa and VISA merge into one "Credit
        // card", and bitcoin and googlepay are dropped.
        assertEquals(listOf("PayPal", "Credit card"), screen.sortPaymentTypes(types))

        PaymentsClient.readyToPay = true
        // The readiness result is posted to the main looper, so the looper is idled before sorting
        // again; Google Pay then sorts first.
        screen.readyToPay(emptyList())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Google Pay", "PayPal", "Credit card"), screen.sortPaymentTypes(types))
    }

    @Test
    fun aToolbarAskedForCloseShowsCloseInsteadOfBack() {
        val toolbar = MaterialToolbar(screen.activity!!)
        // With showCloseInsteadBack, the navigation icon's content description is set to the
        // close-button string.
        screen.bindToolbar(toolbar, allowNavi = true, showCloseInsteadBack = true)

        assertEquals(screen.activity!!.getString(R.string.content_description_close_button), toolbar.navigationContentDescription)
    }
}
