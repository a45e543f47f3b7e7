/*
 * Robolectric tests that drive the checkout confirm screen against a local StandIn server. Each
 * test signs a user up through the app's real auth and data clients, creates vehicles, quotes,
 * wallets or sessions directly, opens ConfirmWalletPaymentScene in a ControllerActivity, taps
 * through it, and then checks the sessions and wallets the server holds. Waiting is done by
 * polling: data() observes a Resource LiveData until it leaves LOADING, and waitFor repeats a
 * check, both idling the main looper between tries and stopping after 30 seconds. Every test runs
 * signUpWithACard first, directly or through payWithTheWallet, since it sets retrofit and card.
 */
package app.checkout

import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.payments.wallet.SelectWalletController
import com.google.android.material.appbar.MaterialToolbar
import checkoutmethod.CardMethod
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.DataModule
import io.parking.core.data.ParkingDataModule
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.payments.PaymentData
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.ui.activities.controller.ControllerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime
import stubs.server.StandIn
import testing.texts

@RunWith(RobolectricTestRunner::class)
class ConfirmPaymentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and tearDown
     * stops it.
     */
    private val standIn = StandIn()

    @After
    fun tearDown() = standIn.shutdown()

    /**
     * Runs the main thread's queued work, then sleeps briefly so background threads can move on
     * before the next check.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    @Suppress("UNCHECKED_CAST") // a call with an empty answer has no data
    private fun <T> LiveData<Resource<T>>.data(): T {
        // observeForever needs no lifecycle, and only the latest value is kept. The loop ends on a
        // non-loading value or at the deadline. If nothing ever arrived, last!! throws; a value
        // still loading or failed fails the assertion, with the resource's message.
        var last: Resource<T>? = null
        val observer = Observer<Resource<T>> { last = it }
        observeForever(observer)
        val deadline = System.currentTimeMillis() + 30_000
        while ((last == null || last!!.status == Status.LOADING) && System.currentTimeMillis() < deadline) idle()
        removeObserver(observer)
        assertEquals(last!!.message, Status.SUCCESS, last!!.status)
        return last!!.data as T
    }

    /**
     * Returns quietly on timeout, so a check that never became true shows up only in a later
     * assertion or step.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check() && System.currentTimeMillis() < deadline) idle()
    }

    private lateinit var retrofit: retrofit2.Retrofit
    private lateinit var card: io.parking.core.data.payments.cards.Card

    /** Signs a new user up through the app's auth client, and saves a card for the user. */
    private fun signUpWithACard() {
        val dataModule = DataModule()
        // Every client below is built against the url this returns for port 8089.
        val url = standIn.start(8089)
        val context = RuntimeEnvironment.getApplication()
        val tokens = TokenRepository(context)
        val factory = dataModule.httpClientFactory()
        val cache = dataModule.cache(context)
        val executors = dataModule.appExecutors()
        val events = dataModule.authorizationEventProvider()
        // Tokens come from a basic, unauthorized retrofit; the authorized retrofit kept in
        // retrofit refreshes them through BlockingTokenRefresher, and all repositories in the
        // tests use it.
        val tokenClient = TokenClient(dataModule.tokenService(dataModule.basicRetrofit(url, dataModule.basicClient(factory, cache))), tokens)
        retrofit = dataModule.authorizedRetrofit(
            url, dataModule.authorizedClient(factory, cache, tokens, tokenClient, events, BlockingTokenRefresher(tokenClient, events))
        )
        // Card calls use a separate PCI retrofit with its own token repository, which the user
        // repository also receives.
        val pciTokens = PCITokenRepository(context)
        val pci = dataModule.pciRetrofit(url, dataModule.pciClient(factory, cache, pciTokens))
        val db = ParkingDb(context)
        val users = UserRepository(dataModule.userService(retrofit), db, pciTokens, executors)
        // The auth client has its own auth-codes retrofit but shares the token repository, token
        // client, database, executors and user repository built above.
        val auth = dataModule.authClient(
            dataModule.schedulerPool(), dataModule.authService(dataModule.authCodesRetrofit(url, dataModule.authCodesClient(factory, cache, tokens))),
            tokenClient, db, executors, events, users, UserSettingsProvider(context), TermsAndConditionsRepository(dataModule.termsService(retrofit), executors)
        )
        val phone = "+15555550123"
        // Sign-up takes three steps: request a code for the phone, confirm it with the code the
        // server recorded for that number, then create the user with the confirmation's temporary
        // password.
        auth.requestInitialToken(AuthService.Method.PHONE, phone).data()
        val confirmation = auth.confirm(AuthService.Method.PHONE, phone, standIn.accounts.codes.getValue(phone)).data()
        // test() subscribes to the returned Rx stream; unlike waitFor, this loop has no deadline
        // and idles until the stream completes or errors.
        val created = auth.createUser(AuthService.Method.PHONE, phone, "2580", confirmation.tempPassword).test()
        while (!created.isTerminated) idle()
        // The user repository's PCI token request is run to completion before the card is added
        // through the PCI client.
        kotlinx.coroutines.runBlocking { users.getPCITokenAsync() }
        // The saved card is kept in card so later assertions can compare ids with it.
        card = CardRepository(ParkingDataModule.cardService(retrofit), ParkingDataModule.pciCardService(pci))
            .addNew("4242 4242 4242 4242", 123, 12, 40, "Pat", "Lee", null, "28202").data()
    }

    private fun open(screen: ConfirmWalletPaymentScene): Pair<ControllerActivity, Router> {
        val activity = Robolectric.buildActivity(ControllerActivity::class.java).setup().get()
        // The activity's router is private, so it is read by reflection.
        val router = ControllerActivity::class.java.getDeclaredField("router").apply { isAccessible = true }.get(activity) as Router
        router.pushController(RouterTransaction.with(screen))
        // The screen counts as open once totalFee shows any text.
        waitFor { screen.view?.findViewById<TextView>(R.id.totalFee)?.text?.isNotEmpty() == true }
        shadowOf(activity.application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        return activity to router
    }

    /** A signed-in user chooses a saved card in the checkout's list and pays a new session's quote: the screen shows the total, and the session runs. */
    @Test
    fun quotePaidWithASavedCardStartsTheSession() {
        signUpWithACard()
        // The vehicle and the 60-minute quote in zone 101 are made through repositories, not the
        // UI.
        val vehicle = VehicleRepository(ParkingDataModule.vehicleService(retrofit)).add(null, "abc123", Vehicle.Jurisdiction("North Carolina", "US")).data()
        val quote = QuoteRepository(ParkingDataModule.quoteService(retrofit)).requestQuote(OffsetDateTime.now(), 60, 101, vehicle.id, null).data()

        // The null after the quote id is the session id slot; the added-time test passes its
        // sessionId there.
        val screen = ConfirmWalletPaymentScene.createInstance(101, "Main St", "1001", "ABC123", quote.id, null, false, null, false, false, null, false, "", false)
        val (activity, router) = open(screen)
        val total = screen.view!!.findViewById<TextView>(R.id.totalFee).text.toString()
        assertTrue(total, total.contains("2.35")) // an hour at 2.00 and the 0.35 convenience fee

        // with no payment method chosen, confirming asks for one
        screen.confirmButton.getButton()!!.performClick()
        waitFor { texts(activity.window.decorView).contains("Please choose a payment method.") }
        // waitFor would pass quietly on timeout, so the same check is asserted afterwards.
        assertTrue(texts(activity.window.decorView).contains("Please choose a payment method."))

        // the card is chosen in the checkout's payment list
        screen.paymentSelector.performClick()
        // Looked up again on every call, because the top controller changes as the test moves on;
        // it is null while another controller is on top.
        fun list() = (router.backstack.last().controller() as? PaymentListController)?.view?.findViewById<RecyclerView>(R.id.recycler)
        waitFor { (list()?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, list()!!.adapter!!.itemCount)
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a row pops back to the confirm screen with that method selected.
        waitFor { router.backstack.last().controller() === screen }
        assertEquals(card.id, (screen.paymentSelector.getPaymentItem() as CardMethod).card.id)
        screen.confirmButton.getButton()!!.performClick()
        val sessions = SessionRepository(ParkingDataModule.sessionService(retrofit))
        // After the back stack is down to one controller, the server must hold exactly one active
        // session, whose single transaction is for this quote.
        waitFor { router.backstackSize == 1 }
        assertEquals(quote.id, sessions.getActiveSessions().data().single().transactions!!.single().quoteId)
    }

    /** A wallet bought in the checkout's list (+, Prefunded wallet, the offer paid by the saved card) is chosen back at checkout; paying buys it and pays from it. */
    @Test
    fun aWalletBoughtAtCheckoutPaysTheQuote() {
        signUpWithACard()
        // single() also checks that the server has exactly one user.
        val user = standIn.accounts.users.keys.single()
        val vehicle = VehicleRepository(ParkingDataModule.vehicleService(retrofit)).add(null, "abc123", Vehicle.Jurisdiction("North Carolina", "US")).data()
        val quote = QuoteRepository(ParkingDataModule.quoteService(retrofit)).requestQuote(OffsetDateTime.now(), 60, 101, vehicle.id, null).data()
        val screen = ConfirmWalletPaymentScene.createInstance(101, "Main St", "1001", "ABC123", quote.id, null, false, null, false, false, null, false, "", false)
        val (activity, router) = open(screen)

        screen.paymentSelector.performClick()
        waitFor { (router.backstack.last().controller() as? PaymentListController)?.isAttached == true }
        // The add action is fired through the toolbar menu, and its options appear in a fragment
        // tagged "bottom sheet".
        router.backstack.last().controller().view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_payment_method, 0)
        waitFor { activity.supportFragmentManager.findFragmentByTag("bottom sheet")?.view != null }
        val options = ArrayList<View>().also {
            activity.supportFragmentManager.findFragmentByTag("bottom sheet")!!.requireView().findViewsWithText(it, "Prefunded wallet", View.FIND_VIEWS_WITH_TEXT)
        }
        // single() fails unless exactly one view shows that text.
        options.single().performClick()
        fun offers() = router.backstack.last().controller() as? SelectWalletController
        // Waits until the offer screen is attached with a card as its payment item, so confirming
        // buys the wallet with the card.
        waitFor { offers()?.let { it.isAttached && it.paymentSelector.paymentItem is CardMethod } == true }
        offers()!!.confirmButton.button.performClick()

        waitFor { router.backstack.last().controller() === screen && screen.isAttached }
        assertEquals("Parking Wallet", screen.paymentSelector.getPaymentItem()!!.label)
        screen.confirmButton.getButton()!!.performClick()
        waitFor { router.backstackSize == 1 }
        // One confirm both bought the wallet with the saved card and paid the session from it.
        val wallet = standIn.parking.walletsOf(user).single()
        assertEquals(card.id, wallet.card!!.id)
        assertEquals(18f, wallet.balance, 0.001f) // the offer's 20, less the 2.00 parking fee
        assertEquals(wallet.id, SessionRepository(ParkingDataModule.sessionService(retrofit)).getActiveSessions().data().single().wallet!!.id)
    }

    /** Time added to a running session (the confirm screen opened with its id) is paid onto that session. */
    @Test
    fun addedTimeIsPaidOntoTheRunningSession() {
        signUpWithACard()
        // The running session is created straight in the server's data, not through the app.
        val sessionId = standIn.parking.addSession(standIn.accounts.users.keys.single())
        val end = standIn.parking.session(sessionId)!!.endTime
        // A 30-minute quote starting where the session ends. Unlike the new-session quotes, it
        // passes no vehicle id.
        val quote = QuoteRepository(ParkingDataModule.quoteService(retrofit)).requestQuote(end, 30, 101, null, 1).data()

        val screen = ConfirmWalletPaymentScene.createInstance(101, "Main St", "1001", "101", quote.id, sessionId, false, null, false, false, null, false, "", false)
        val (activity, _) = open(screen)
        // The card is chosen directly on the activity-scoped PaymentSharedViewModel, built with
        // the screen's factory, instead of through the list.
        ViewModelProvider(activity, screen.viewModelFactory)[PaymentSharedViewModel::class.java].selectPaymentItem(CardMethod(card))
        idle()
        screen.confirmButton.getButton()!!.performClick()
        // Waits for the server's end time to move. For example, an end of 10:00 must become
        // exactly 10:30.
        waitFor { standIn.parking.session(sessionId)!!.endTime.isAfter(end) }
        assertEquals(end.plusMinutes(30), standIn.parking.session(sessionId)!!.endTime)
    }

    /** A user with a funded wallet chooses it in the checkout's list and pays: its balance drops by the parking fee. */
    @Test
    fun aFundedWalletPaysTheQuote() {
        // Zone 101 must list at least two rows before row 0, the wallet, is tapped.
        payWithTheWallet(101, "Main St", "1001", listSize = 2)
        val user = standIn.accounts.users.keys.single()
        // Waits for the balance to drop below 20 before checking its exact value.
        waitFor { standIn.parking.walletsOf(user).single().balance < 20f }
        assertEquals(18f, standIn.parking.walletsOf(user).single().balance, 0.001f)
    }

    /** A wallet-only quote, paid with the wallet chosen in the list: the session starts, paid from the wallet. */
    @Test
    fun aWalletOnlyQuoteIsPaidFromTheWallet() {
        // Zone 102's quote is wallet-only, so one row is enough.
        val (quote, router) = payWithTheWallet(102, "Trade St Wallet Lot", "1002", listSize = 1)
        val user = standIn.accounts.users.keys.single()
        val sessions = SessionRepository(ParkingDataModule.sessionService(retrofit))
        waitFor { router.backstackSize == 1 }
        assertEquals(quote.id, sessions.getActiveSessions().data().single().transactions!!.single().quoteId)
        assertEquals(18.5f, standIn.parking.walletsOf(user).single().balance, 0.001f) // the hour at 1.50
    }

    /**
     * A signed-up user with a card and a wallet of 20 opens the checkout of an hour's quote in the zone,
     * chooses the wallet in the list (it comes first, of [listSize] rows) and confirms.
     */
    private fun payWithTheWallet(zoneId: Long, zoneName: String, zoneNumber: String, listSize: Int): Pair<Quote, Router> {
        signUpWithACard()
        // The wallet is funded with 20 from the saved card before the quote is requested.
        WalletRepository(ParkingDataModule.walletService(retrofit)).createWallet(1, PaymentData(cardId = card.id), 20f, 20f).data()
        val vehicle = VehicleRepository(ParkingDataModule.vehicleService(retrofit)).add(null, "abc123", Vehicle.Jurisdiction("North Carolina", "US")).data()
        val quote = QuoteRepository(ParkingDataModule.quoteService(retrofit)).requestQuote(OffsetDateTime.now(), 60, zoneId, vehicle.id, null).data()

        val screen = ConfirmWalletPaymentScene.createInstance(zoneId, zoneName, zoneNumber, "ABC123", quote.id, null, false, null, false, false, null, false, "", false)
        val (_, router) = open(screen)
        screen.paymentSelector.performClick()
        fun list() = (router.backstack.last().controller() as? PaymentListController)?.view?.findViewById<RecyclerView>(R.id.recycler)
        // At least listSize rows must appear; row 0 is tapped in the expectation that the wallet
        // comes first.
        waitFor { (list()?.adapter?.itemCount ?: 0) >= listSize }
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { router.backstack.last().controller() === screen }
        // Returns right after the tap; callers wait for the payment themselves.
        screen.confirmButton.getButton()!!.performClick()
        return quote to router
    }
}
