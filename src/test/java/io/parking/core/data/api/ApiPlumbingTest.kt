/*
 * Tests the Retrofit and OkHttp plumbing against a MockWebServer: SingleCallAdapterFactory, which
 * turns calls into a Single of ApiResponse, and two interceptors. Each test enqueues canned
 * responses in order, so every request takes the next one. The server starts when the test
 * instance is made, and tearDown shuts it down and removes any Timber trees that were planted.
 */
package io.parking.core.data.api

import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import timber.log.Timber
import java.util.concurrent.TimeUnit

class ApiPlumbingTest {
    /**
     * Gson fills this class from the JSON name field.
     */
    data class Item(val name: String)

    interface Service {
        @GET("items")
        fun items(): Single<ApiResponse<List<Item>>>

        @GET("plain")
        fun plain(): Single<Item>
    }

    private val server = MockWebServer().apply { start() }
    private val logged = mutableListOf<String>()

    private fun service(client: OkHttpClient = OkHttpClient()): Service = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(SingleCallAdapterFactory())
        .build()
        .create(Service::class.java)

    @After
    fun tearDown() {
        Timber.uprootAll()
        server.shutdown()
    }

    @Test
    fun successBodyAndTotalCountAreRead() {
        server.enqueue(MockResponse().setBody("""[{"name":"a"},{"name":"b"}]""").setHeader("X-Total-Count", "7"))
        val response = service().items().blockingGet()
        assertTrue(response.isSuccessful)
        assertEquals(listOf(Item("a"), Item("b")), response.body)
        assertEquals(7, response.totalCount)
        assertNull(response.errorMessage)
    }

    @Test
    fun errorStatusesSucceedWithTheParsedOrStatusMessage() {
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"message":"Zone is closed"}"""))
        // A body that is not JSON falls back to a message based on the status, Server Error for
        // 503.
        server.enqueue(MockResponse().setResponseCode(503).setBody("not json"))
        val parsed = service().items().blockingGet()
        assertEquals(422, parsed.code)
        assertEquals("Zone is closed", parsed.errorMessage)
        assertNull(parsed.body)
        val fallback = service().items().blockingGet()
        assertTrue(fallback.isServerError)
        assertEquals("Server Error", fallback.errorMessage)
    }

    @Test
    fun aSecondSubscriptionSendsTheRequestAgain() {
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("[]"))
        val items = service().items()
        assertEquals(503, items.blockingGet().code)
        // The same Single run twice sends two requests: the first gets the 503 and the second the
        // 200, so results are not cached.
        assertEquals(200, items.timeout(5, TimeUnit.SECONDS).blockingGet().code)
    }

    @Test
    fun transportFailureIsAnErrorAndOnlyApiResponseSinglesAreAdapted() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val failure = runCatching { service().items().blockingGet() }.exceptionOrNull()
        // A dropped connection fails the Single, and the IOException may come wrapped in another
        // exception.
        assertTrue(failure is java.io.IOException || failure?.cause is java.io.IOException)
        val wrongType = runCatching { service().plain() }.exceptionOrNull()
        // A Single of a plain type is rejected when the call is made, since the factory adapts
        // only ApiResponse bodies.
        assertTrue(wrongType is IllegalArgumentException)
    }

    @Test
    fun headerInterceptorAddsLocaleAndUserAgent() {
        server.enqueue(MockResponse().setBody("[]"))
        service(OkHttpClient.Builder().addInterceptor(GlobalHeaderInterceptor()).build()).items().blockingGet()
        val request = server.takeRequest()
        assertEquals(java.util.Locale.getDefault().toLanguageTag(), request.requestUrl!!.queryParameter("locale"))
        // Expects the http.agent property when the JVM sets it, else the fixed text.
        assertEquals(System.getProperty("http.agent") ?: "PP Android V2", request.getHeader("User-Agent"))
    }

    @Test
    fun errorLoggingInterceptorReportsOnlyFailuresWithIdsStripped() {
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logged += t?.message ?: ""
            }
        })
        val client = OkHttpClient.Builder().addInterceptor(AddErrorLoggingInterceptor()).build()
        server.enqueue(MockResponse().setBody("[]"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("{}"))
        // Two calls go through the logging interceptor: the 200 must log nothing, and the 404 must
        // log once with the numeric id removed from its path.
        val ok = client.newCall(okhttp3.Request.Builder().url(server.url("/zones/42")).build()).execute()
        val missing = client.newCall(okhttp3.Request.Builder().url(server.url("/zones/43")).build()).execute()
        assertEquals(200, ok.code())
        assertEquals(404, missing.code())
        // The planted tree records only the throwable's message, so this checks the path text the
        // interceptor reports.
        assertEquals(listOf("/zones/"), logged)
    }
}
