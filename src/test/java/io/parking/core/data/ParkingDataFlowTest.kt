/*
 * Runs the data repositories against a StandIn server through the same Retrofit and OkHttp clients
 * that DataModule builds, with the token, PCI and auth-code clients wired together by hand. setUp
 * signs a new phone user up through the auth client and checks a PCI token can be had, then builds
 * the repositories on the authorized Retrofit. Every repository call returns LiveData of Resource;
 * await runs the main looper until the resource leaves LOADING, and data also asserts SUCCESS and
 * returns the payload. The tests then go through zones, vehicles, cards, quotes, sessions and
 * wallets in the order the calls need, such as a quote before its session and a card before the
 * wallet it funds.
 */
package io.parking.core.data

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import io.parking.core.data.auth.BlockingTokenRefresher
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.auth.TokenClient
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.data.payments.PaymentData
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.quote.QuoteRepository
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.validWallets
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.vehicle.VehicleRepository
import io.parking.core.data.wallet.WalletRepository
import io.parking.core.data.zone.ZoneRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import stubs.server.StandIn

@RunWith(RobolectricTestRunner::class)
class ParkingDataFlowTest {
    private val standIn = StandIn()
    private lateinit var zones: ZoneRepository
    private lateinit var quotes: QuoteRepository
    private lateinit var sessions: SessionRepository
    private lateinit var vehicles: VehicleRepository
    private lateinit var cards: CardRepository
    private lateinit var wallets: WalletRepository

    /** Signs a new user up with a code and a PIN, with the clients as DataModule builds them. */
    @Before
    fun setUp() {
        val dataModule = DataModule()
        // Called without a port, start returns the base URL that every Retrofit below is built on.
        val url = standIn.start()
        val context = RuntimeEnvironment.getApplication()
        val tokens = TokenRepository(context)
        val factory = dataModule.httpClientFactory()
        val cache = dataModule.cache(context)
        val executors = dataModule.appExecutors()
        val events = dataModule.authorizationEventProvider()
        // The token client sits on the basic client, while the authorized client is given that
        // token client and a BlockingTokenRefresher built on it.
        val tokenClient = TokenClient(dataModule.tokenService(dataModule.basicRetrofit(url, dataModule.basicClient(factory, cache))), tokens)
        val retrofit = dataModule.authorizedRetrofit(
            url, dataModule.authorizedClient(factory, cache, tokens, tokenClient, events, BlockingTokenRefresher(tokenClient, events))
        )
        val pciTokens = PCITokenRepository(context)
        // PCI calls get their own client and token store, used later by the card repository's PCI
        // service.
        val pci = dataModule.pciRetrofit(url, dataModule.pciClient(factory, cache, pciTokens))
        val authCodes = dataModule.authCodesRetrofit(url, dataModule.authCodesClient(factory, cache, tokens))
        val db = ParkingDb(context)
        val users = UserRepository(dataModule.userService(retrofit), db, pciTokens, executors)
        val auth = dataModule.authClient(
            dataModule.schedulerPool(), dataModule.authService(authCodes), tokenClient, db, executors, events, users,
            UserSettingsProvider(context), TermsAndConditionsRepository(dataModule.termsService(retrofit), executors)
        )
        val phone = "+15555550123"
        // Sign-up runs in three steps: request a code for the phone, confirm it with the code the
        // StandIn accounts recorded for that phone, then create the user with a PIN and the
        // confirmation's temporary password.
        auth.requestInitialToken(AuthService.Method.PHONE, phone).await()
        val confirmation = auth.confirm(AuthService.Method.PHONE, phone, standIn.accounts.codes.getValue(phone)).data()
        val created = auth.createUser(AuthService.Method.PHONE, phone, "2580", confirmation.tempPassword).test()
        // createUser is observed through test(), and the main looper keeps running until the
        // stream terminates.
        while (!created.isTerminated) idle()
        created.assertComplete()
        // The new user must be able to get a PCI token before the tests begin.
        assertEquals(Status.SUCCESS, runBlocking { users.getPCITokenAsync() }.status)

        val module = ParkingDataModule
        zones = ZoneRepository(module.zoneService(retrofit))
        quotes = QuoteRepository(module.quoteService(retrofit))
        sessions = SessionRepository(module.sessionService(retrofit))
        vehicles = VehicleRepository(module.vehicleService(retrofit))
        cards = CardRepository(module.cardService(retrofit), module.pciCardService(pci))
        wallets = WalletRepository(module.walletService(retrofit))
    }

    @After
    fun tearDown() = standIn.shutdown()

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    /** Waits, running the main looper, until the resource has finished loading. */
    private fun <T> LiveData<Resource<T>>.await(): Resource<T> {
        // last keeps the newest value. The loop ends on a value that is not LOADING or after
        // 10,000 ms; a LOADING value at the deadline is returned as it is, and if nothing arrived
        // at all last!! throws.
        var last: Resource<T>? = null
        val observer = Observer<Resource<T>> { last = it }
        observeForever(observer)
        val deadline = System.currentTimeMillis() + 10_000
        while ((last == null || last!!.status == Status.LOADING) && System.currentTimeMillis() < deadline) idle()
        removeObserver(observer)
        return last!!
    }

    private fun <T> LiveData<Resource<T>>.data(): T = await().let {
        // The resource's message is used as the assertion message, so a failed call shows the
        // server's reason.
        assertEquals(it.message, Status.SUCCESS, it.status)
        it.data!!
    }

    @Test
    fun signedInUserParksPaysAndFundsAWallet() {
        val zone = zones.getZonesByNumber("1001").data().single()
        // The zone found by its number must also come first among the zones near these
        // coordinates.
        assertEquals(zone.id, zones.getZonesNear(35.2271, -80.8431).data().first().id)

        val vehicle = vehicles.add(null, "abc123", Vehicle.Jurisdiction("North Carolina", "US")).data()
        // The plate is sent in lower case and comes back in upper case.
        assertEquals("ABC123", vehicles.getAll().data().single().licensePlateNumber)
        val card = cards.addNew("4242 4242 4242 4242", 123, 12, 40, "Pat", "Lee", null, "28202").data()
        assertEquals("visa", card.type)
        assertEquals("4242", card.tail)

        val now = OffsetDateTime.now()
        val hour = quotes.requestQuote(now, 60, zone.id, vehicle.id, null).data()
        val twoHours = quotes.requestQuote(now, 120, zone.id, vehicle.id, null).data()
        // Quotes for 60 and 120 minutes must differ in total, showing that the duration reaches
        // the price.
        assertNotEquals(hour.paymentOptions!![0].total, twoHours.paymentOptions!![0].total)

        val session = sessions.startSession(hour.id, cardId = card.id).data()
        assertEquals(60, ChronoUnit.MINUTES.between(session.startTime, session.endTime))
        // The extension is quoted from the session's end time, so the extended end is that end
        // plus 30 minutes, and the session then holds two transactions.
        val more = quotes.requestQuote(session.endTime, 30, zone.id, vehicle.id, null).data()
        val extended = sessions.extendSession(session.id, more.id, cardId = card.id).data()
        assertEquals(session.endTime.plusMinutes(30), extended.endTime)
        assertEquals(2, extended.transactions!!.size)
        sessions.stopParking(session.id).data()
        // Reading the session again after stopParking must show it as inactive.
        assertFalse(sessions.get(session.id).data().isActive)

        val offer = wallets.getOffers().data().first()
        val wallet = wallets.createWallet(offer.id, PaymentData(cardId = card.id), 20f, 20f).data()
        assertEquals(20f, wallet.balance)
        val walletQuote = quotes.requestQuote(OffsetDateTime.now(), 60, zone.id, vehicle.id, null).data()
        // A quote made once the wallet exists lists that wallet in validWallets.
        assertEquals(listOf(wallet.id), walletQuote.validWallets)
        val paid = sessions.startSession(walletQuote.id, walletId = wallet.id).data()
        // The wallet held 20, so a balance of 18 means the one-hour quote cost 2, seen both in the
        // session's wallet and in a fresh wallet list.
        assertEquals(18f, paid.wallet!!.balance)
        assertEquals(18f, wallets.getWallets().data().single().balance)
    }

    @Test
    fun expiredCardAndUnknownZoneNumberAreRefused() {
        // This card is refused as expired, and the card list stays empty afterwards.
        val expired = cards.addNew("5555555555554444", 123, 1, 20, null, null, null, null).await()
        assertEquals(Status.ERROR, expired.status)
        assertEquals("Invalid card expiration date", expired.message)
        assertTrue(cards.getCards().data().isEmpty())

        val missing = zones.getZonesByNumber("9999").await()
        assertEquals(404, missing.error!!.errorCode)
        assertEquals(QuoteService.QuoteErrorType.NOT_FOUND.errorType, missing.message)

        // Zone 103 is quoted with no vehicle, and the error message carries the ZONE_CLOSED error
        // type.
        val closed = quotes.requestQuote(OffsetDateTime.now(), 60, 103, null, 1).await()
        assertEquals(QuoteService.QuoteErrorType.ZONE_CLOSED.errorType, closed.message)
    }
}
