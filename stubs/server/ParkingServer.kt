// Stand-in for the parking service's REST server, which can't be had here: a small working replacement
// on okhttp3's MockWebServer that serves the endpoints that the app's Retrofit services declare, with its
// state in memory. Each group of endpoints is an [Endpoints]; a sign-in code that the real server would
// send by SMS or e-mail is written to the log.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * A request as the endpoints see it: the path without the leading slash and the query, the JSON body,
 * and the user whose bearer token it carries (null without a valid one).
 */
class ServerRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject?,
    val userId: String?,
    val headers: Map<String, String>
)

/** A group of endpoints: answers the requests that it serves, null for the others. */
interface Endpoints {
    fun handle(request: ServerRequest): MockResponse?
}

class ParkingServer {
    val log: Logger = Logger.getLogger("stubs.server")
    val gson = Gson()
    private val server = MockWebServer()
    private val endpoints = mutableListOf<Endpoints>()

    /** Access tokens handed out, to the user id they stand for, and when they expire (epoch millis). */
    val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()

    fun register(group: Endpoints) = apply { endpoints += group }

    /** Starts on the given loopback port (0: any free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        val loopback = java.net.InetAddress.getLoopbackAddress()
        // another build on this machine may hold the fixed port for a while: wait for it
        val deadline = System.currentTimeMillis() + 300_000
        while (port != 0 && System.currentTimeMillis() < deadline &&
            runCatching { java.net.ServerSocket(port, 1, loopback).close() }.isFailure) Thread.sleep(200)
        server.start(loopback, port)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    fun issueAccessToken(userId: String, lifetimeMillis: Long = 3_600_000): String =
        UUID.randomUUID().toString().also { accessTokens[it] = userId to System.currentTimeMillis() + lifetimeMillis }

    private fun answer(recorded: RecordedRequest): MockResponse {
        val url = recorded.requestUrl!!
        val bearer = recorded.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val userId = bearer?.let { accessTokens[it] }?.takeIf { it.second > System.currentTimeMillis() }?.first
        val text = recorded.body.readUtf8()
        val body = if (text.isBlank()) null else runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        val request = ServerRequest(
            recorded.method ?: "GET",
            url.encodedPath().trim('/'),
            url.queryParameterNames().associateWith { url.queryParameter(it) ?: "" },
            body,
            userId,
            recorded.headers.names().associateWith { recorded.getHeader(it) ?: "" }
        )
        log.info("${request.method} /${request.path} user=$userId")
        return try {
            endpoints.firstNotNullOfOrNull { it.handle(request) } ?: error(404, "Not found: ${request.path}")
        } catch (e: Exception) {
            log.warning("failed: $e")
            error(500, e.message ?: "Server error")
        }
    }

    fun json(value: Any?, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(if (value is JsonElement) value.toString() else gson.toJson(value))

    /** An error body that the app's BasicErrorParser reads: {"message": "..."} */
    fun error(code: Int, message: String): MockResponse = json(mapOf("message" to message), code)

    fun empty(code: Int = 204): MockResponse = MockResponse().setResponseCode(code)
}
