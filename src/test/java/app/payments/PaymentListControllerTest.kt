/*
 * Exercises the payment-method list and the card form, against a StandIn server on port 8089,
 * signed in, on a Conductor router over ControllerActivity. setUp opens the list as the root
 * through MainNavigationEventHandler. The card form is pushed as the second back-stack entry, and
 * saving pops back to the list, so the tests wait on back-stack size together with the rows shown.
 * rows, fillCard and save wrap view lookups on the top controller. The last test also reads the
 * account key the app keeps in default shared preferences.
 */
package app.payments

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.passportparking.mobile.parkomaha.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import navigation.MainNavigationEventHandler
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
import stubs.server.Account
import stubs.server.StandIn
import testing.texts
import testing.signedInAccount
import java.time.Duration

/** The account's payment methods and the card form, signed in, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentListControllerTest {
    private val standIn = StandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var account: Account
    private lateinit var activity: ControllerActivity
    private lateinit var router: Router

    @Before
    fun setUp() {
        standIn.start(8089)
        account = standIn.signedInAccount(context)
        activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        router = Conductor.attachRouter(activity, container, null)
        // Opens the list as the router's root; idle lets the transaction and the first load run.
        MainNavigationEventHandler().openPaymentList(router)
        idle()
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

    /**
     * Reads titles only from rows currently laid out, since childCount counts attached views, not
     * adapter items.
     */
    private fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.recycler)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.paymentMethodTitle).text.toString() }
    }

    /**
     * The add action on the toolbar menu pushes the card form as the second entry.
     */
    private fun openCardForm() {
        view<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        waitFor { router.backstackSize == 2 }
    }

    /**
     * Expiry is four digits, month then year, for example "1230" for December 2030; the CVV is
     * fixed.
     */
    private fun fillCard(number: String, expiry: String, zip: String = "28202") {
        view<TextView>(R.id.cardNumber).text = number
        view<TextView>(R.id.expiration).text = expiry
        view<TextView>(R.id.cvv).text = "123"
        view<TextView>(R.id.zipCodeEditText).text = zip
    }

    /**
     * The click is followed by an idle, so validation or the request runs before the next check.
     */
    private fun save() {
        view<LoadingButton>(R.id.submit).button.performClick()
        idle()
    }

    @Test
    fun addsEditsAndDeletesACard() {
        openCardForm()
        fillCard("4242424242424242", "1230")
        save()
        // Saving pops back to the list, which shows one row titled from the brand and last four
        // digits.
        waitFor { router.backstackSize == 1 && rows() == listOf("Visa ending in 4242") }

        view<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        // The edit form shows the card as "*" plus its last four digits.
        waitFor { router.backstackSize == 2 && view<TextView>(R.id.cardName).text == "*4242" }
        view<TextView>(R.id.nicknameEditText).text = "Work"
        save()
        // A nickname replaces the brand title in the list row.
        waitFor { router.backstackSize == 1 && rows() == listOf("Work") }

        view<RecyclerView>(R.id.recycler).getChildAt(0).performClick()
        waitFor { router.backstackSize == 2 && view<TextView>(R.id.cardName).text == "*4242" }
        view<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete_card, 0)
        // itemCount is checked rather than rows(), because an empty list lays out no children to
        // read.
        waitFor { router.backstackSize == 1 && view<RecyclerView>(R.id.recycler).adapter!!.itemCount == 0 }
    }

    /** A wallet's row opens its details; its funding source is changed to a card chosen in the payment list. */
    @Test
    fun aWalletsFundingSourceIsUpdatedFromItsDetails() {
        // Two cards and one wallet funded by the first card. setRoot replaces the list opened in
        // setUp, so the new list loads all three.
        val first = standIn.parking.addCard(account.id.toString())
        val second = standIn.parking.addCard(account.id.toString())
        standIn.parking.addWallet(account.id.toString(), first)
        router.setRoot(RouterTransaction.with(PaymentListController.newInstance(selectedMethod = null))) // the list, with them
        waitFor { rows().size == 3 }

        view<RecyclerView>(R.id.recycler).getChildAt(0).performClick() // the wallet comes first
        waitFor { router.backstackSize == 2 && "Funding source: Visa ending in 4242" in texts(view(R.id.walletFundingSource)) }
        // Name, balance and reload amount are read from three separate views and joined in that
        // order.
        assertEquals(listOf("Parking Wallet", "Balance: $20.00", "Reload amount: $20.00"), texts(view(R.id.walletName)) + texts(view(R.id.walletBalance)) + texts(view(R.id.walletReloadAmount)))
        view<View>(R.id.updateFundingSourceButton).performClick()
        // When picking a funding source, the list shows only the two cards, with no wallet row.
        waitFor { router.backstackSize == 3 && rows().take(2) == listOf("Visa ending in 4242", "Visa ending in 4242") } // no wallets
        // Row 1 is the second card.
        view<RecyclerView>(R.id.recycler).getChildAt(1).performClick()
        waitFor { router.backstackSize == 2 }
        // The single wallet must now point at the second card.
        assertEquals(second.id, standIn.parking.walletsOf(account.id.toString()).single().card!!.id)
    }

    @Test
    fun anEmptyCardNumberAndAnExpiredDateShowTheirErrors() {
        openCardForm()
        fillCard("", "0120")
        save()
        // An empty number and a past date get both errors at once, and the form stays open as the
        // second entry.
        assertEquals(context.getString(R.string.error_invalid_card_number), view<TextInputLayout>(R.id.cardInputLayout).error)
        assertEquals(context.getString(R.string.error_invalid_date), view<TextInputLayout>(R.id.expirationInput).error)
        assertEquals(2, router.backstackSize)
    }

    @Test
    fun aNewCardFetchesThePciAccountKeyOnlyWhenNoneIsKept() {
        // Default SharedPreferences are stored under the package name plus "_preferences".
        val preferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        openCardForm()
        fillCard("5555555555554444", "1230")
        // This click plus the one inside save() make two quick taps; rows().size == 1 then proves
        // the card was added once.
        view<LoadingButton>(R.id.submit).button.performClick() // a quick second tap adds the card once
        save()
        waitFor { router.backstackSize == 1 && rows().size == 1 }
        // With no key stored, the save fetched one and kept it as "acct-" plus the account id.
        assertEquals("acct-${account.id}", preferences.getString("accountKey", null))

        // commit() writes synchronously, so the key is in place before the second card is added.
        preferences.edit().putString("accountKey", "kept").commit()
        openCardForm()
        fillCard("4242424242424242", "1230")
        save()
        waitFor { router.backstackSize == 1 && rows().size == 2 }
        // The kept key is left unchanged, so no new key was fetched.
        assertEquals("kept", preferences.getString("accountKey", null))
    }
}
