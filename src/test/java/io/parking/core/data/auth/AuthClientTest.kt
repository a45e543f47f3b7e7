/*
 * Exercises sign-up, sign-in, token refresh and credential checks from end to end. setUp builds
 * every client through DataModule against a StandIn server that is started fresh for each test.
 * AuthClient and UserRepository report through LiveData or Completable, so the helpers keep idling
 * Robolectric's main looper until a non-loading Resource or a terminal event arrives. Each test
 * then checks three things: the tokens held in the shared TokenRepository, the latest event from
 * the AuthorizationEventProvider, and the StandIn account store. Tests also edit that store
 * directly to expire tokens or to create accounts.
 */
package io.parking.core.data.auth

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import io.parking.core.data.DataModule
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.api.CheckAuthorizationInterceptor
import io.parking.core.data.api.AuthorizationEventProvider.Event
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.usersettings.UserSettingsProvider
import io.reactivex.Completable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandIn
import java.io.IOException

/** Sign-in against the server stand-in, with the clients built by DataModule as the app builds them. */
@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    private val phone = "+15555550100"
    private val standIn = StandIn()
    private val module = DataModule()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val events = module.authorizationEventProvider()
    /**
     * setUp passes this same instance to the token, authorized and auth-code clients, so the tests
     * read back exactly the tokens those clients stored.
     */
    private val tokens = TokenRepository(context)
    private lateinit var userRepository: UserRepository
    private lateinit var authClient: AuthClient
    private lateinit var url: String
    private lateinit var tokenClient: TokenClient
    private lateinit var refresher: BlockingTokenRefresher

    @Before
    fun setUp() {
        // start returns the base url that every Retrofit instance below uses, so it has to run
        // before any client is built.
        url = standIn.start()
        val factory = module.httpClientFactory()
        val cache = module.cache(context)
        val executors = module.appExecutors()
        tokenClient = TokenClient(module.tokenService(module.basicRetrofit(url, module.basicClient(factory, cache))), tokens)
        // The authorized client and the interceptor built in
        // aNetworkFailureOfTheRetryAfterARefreshKeepsTheSession share this one refresher and
        // tokenClient.
        refresher = BlockingTokenRefresher(tokenClient, events)
        val authorized = module.authorizedRetrofit(url, module.authorizedClient(factory, cache, tokens, tokenClient, events, refresher))
        val authCodes = module.authCodesRetrofit(url, module.authCodesClient(factory, cache, tokens))
        val db = ParkingDb(context)
        userRepository = UserRepository(module.userService(authorized), db, PCITokenRepository(context), executors)
        authClient = module.authClient(
            module.schedulerPool(), module.authService(authCodes), tokenClient, db, executors, events, userRepository,
            UserSettingsProvider(context), TermsAndConditionsRepository(module.termsService(authorized), executors)
        )
    }

    @After
    fun tearDown() = standIn.shutdown()

    /** Runs the main looper until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 10 seconds. Each pass idles the main looper so posted LiveData values
        // and callbacks run, then sleeps 5 ms so the background executors and the server can make
        // progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun <T> LiveData<Resource<T>>.result(): Resource<T> {
        // LiveData starts its work only while it has an active observer, so an empty observer is
        // attached here and never removed.
        observeForever { }
        // A null value or a LOADING status keeps the loop waiting. The result is the first SUCCESS
        // or ERROR Resource.
        waitFor { value?.status?.let { it != Status.LOADING } == true }
        return value!!
    }

    private fun Completable.error(): Throwable? {
        val observer = test()
        waitFor { observer.isTerminated }
        // test() subscribes a TestObserver. A Completable that completes has no errors, so this
        // returns null on success.
        return observer.errors().firstOrNull()
    }

    private fun signUp(): User {
        assertEquals(Status.SUCCESS, authClient.requestInitialToken(AuthService.Method.PHONE, phone).result().status)
        // The code is read straight from the server's store of issued codes. getValue throws if
        // requestInitialToken issued no code for this phone.
        val code = standIn.accounts.codes.getValue(phone)
        val confirmation = authClient.confirm(AuthService.Method.PHONE, phone, code).result().data!!
        // The phone has no account yet, so confirm must report that no user exists and hand back
        // the temporary password that createUser needs.
        assertFalse(confirmation.userExists)
        // A matching 4-digit PIN and confirmation must pass without throwing. credentialErrors
        // covers the cases that throw.
        AuthClient.validate("2580", "2580", validLength = 4)
        assertEquals(null, authClient.createUser(AuthService.Method.PHONE, phone, "2580", confirmation.tempPassword).error())
        // Loading the user goes through the authorized client, which proves that the tokens stored
        // by createUser are accepted.
        return userRepository.load().result().data!!
    }

    @Test
    fun signsUpWithCodeAndPin() {
        val user = signUp()
        assertEquals(phone, user.phone)
        assertEquals(Event.AUTHORIZATION_COMPLETE, events.latestEvent())
        // Signing up also accepted both terms documents on the server, stored under the user's id
        // as a string.
        assertEquals(setOf("tos-1", "pp-1"), standIn.accounts.users[user.id.toString()]!!.acceptedTerms)
        val login = authClient.authenticate(AuthService.Method.PHONE, phone, "2580", null).error()
        assertEquals(null, login)
    }

    @Test
    fun refreshesOnceOn401ThenEndsTheSession() {
        signUp()
        val idToken = tokens.load("id_token").blockingGet()!!.value
        // Every issued access token keeps its user but gets 0 as its second value, so the next
        // authorized request gets a 401 and the refresh path runs.
        standIn.server.accessTokens.replaceAll { _, (user, _) -> user to 0L }
        assertEquals(Status.SUCCESS, userRepository.load().result().status)
        assertEquals(Event.REFRESH_SUCCESSFUL, events.latestEvent())
        // The refresh must have stored a new id token.
        assertTrue(idToken != tokens.load("id_token").blockingGet()!!.value)

        // right after a refresh, another 401 signs the user out instead of refreshing again
        standIn.server.accessTokens.replaceAll { _, (user, _) -> user to 0L }
        // Expiring the tokens again right after a refresh ends in an ERROR Resource carrying 401,
        // the UNAUTHORIZED event and a removed access token, rather than a second refresh.
        val failed = userRepository.load().result()
        assertEquals(401, failed.error?.errorCode)
        assertEquals(Event.UNAUTHORIZED, events.latestEvent())
        assertEquals(null, tokens.load("access_token").blockingGet())
    }

    @Test
    fun aNetworkFailureOfTheRetryAfterARefreshKeepsTheSession() {
        signUp()
        val expired = tokens.load("access_token").blockingGet()!!.value
        standIn.server.accessTokens.replaceAll { _, (user, _) -> user to 0L }
        var calls = 0
        // The interceptor is outermost. The counting interceptor lets call 1, the request with the
        // expired token, reach the server and get a 401. Call 2 is the retry after the refresh,
        // and it throws IOException to act as a lost connection.
        val client = OkHttpClient.Builder().addInterceptor(CheckAuthorizationInterceptor(tokenClient, events, refresher))
            .addInterceptor { if (++calls == 2) throw IOException("offline") else it.proceed(it.request()) }.build()
        // The expired token is set explicitly in the Authorization header, so the first pass is
        // sure to be rejected.
        val request = Request.Builder().url(url + "users/me").header("Authorization", "Bearer $expired").build()
        assertTrue(runCatching { client.newCall(request).execute() }.exceptionOrNull() is IOException)
        assertEquals(Event.REFRESH_SUCCESSFUL, events.latestEvent())
        assertTrue(tokens.load("access_token").blockingGet() != null)
    }

    @Test
    fun credentialErrors() {
        try {
            // The lengths differ ("123" against "1234"), which is expected to throw
            // MismatchedInputException.
            AuthClient.validate("123", "1234", validLength = 4)
            fail()
        } catch (e: MismatchedInputException) {
        }
        try {
            // With no confirmation and a 3-digit PIN, InvalidInputException is thrown and carries
            // the required length of 4.
            AuthClient.validate("123", null, validLength = 4)
            fail()
        } catch (e: InvalidInputException) {
            assertEquals(4, e.desiredLength)
        }
        // The account is created directly in the server store with PIN 2580, so 1397 is wrong for
        // this phone.
        standIn.accounts.create(null, phone, "2580")
        val wrongPin = authClient.authenticate(AuthService.Method.PHONE, phone, "1397", null).error()
        assertEquals("Wrong PIN", (wrongPin as WrongCredentialException).message)
        // An e-mail with no account fails with an account-lookup message rather than a PIN error.
        val unknown = authClient.authenticate(AuthService.Method.EMAIL, "nobody@example.com", "1397", null).error()
        assertEquals("Failed to retrieve account information for parker", unknown!!.message)
    }
}
