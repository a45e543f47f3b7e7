// Part of the stand-in for the parking service's REST server (see ParkingServer.kt): sign-in codes,
// accounts with PINs, tokens, the user and the terms. A sign-in code is written to the server's log.
package stubs.server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.util.UUID
import kotlin.random.Random

/**
 * Routes each request on its method and path and returns null for any other, so that another
 * handler can answer it; accounts, codes and refresh tokens are kept in memory in Accounts. The
 * client_credentials grant hands out a token without any client authentication here, unlike the
 * OAuth 2.0 client credentials grant, which requires the client to authenticate.
 */
class AuthEndpoints(private val server: ParkingServer, private val accounts: Accounts) : Endpoints {

    override fun handle(request: ServerRequest): MockResponse? = with(request) {
        when ("$method $path") {
            "POST oauth/token" -> token(body ?: JsonObject())
            "POST auth/code" -> requestCode(body ?: JsonObject())
            "POST auth/code/confirm" -> confirm(body ?: JsonObject())
            "POST auth/users" -> createUser(body ?: JsonObject())
            "POST auth/pin" -> verify(body ?: JsonObject())
            "POST auth/pin/reset" -> resetPin(body ?: JsonObject())
            "GET users/me" -> withUser(this) { server.json(userJson(it)) }
            "PATCH users/me" -> withUser(this) { updateUser(it, body ?: JsonObject()) }
            "DELETE users/me" -> withUser(this) { deleteUser(it) }
            "GET users/me/pci-token" -> withUser(this) {
                server.json(mapOf("token" to server.issueAccessToken(it.id.toString()), "accountKey" to "acct-${it.id}"))
            }
            "GET terms" -> server.json(accounts.terms.map { (id, type, content) ->
                mapOf("id" to id, "type" to type, "content" to content,
                    "accepted" to (accounts.users[userId ?: ""]?.acceptedTerms?.contains(id) == true))
            })
            "GET app/version" -> server.json(mapOf("minimumVersion" to accounts.minimumAppVersion))
            "GET settings" -> server.json(mapOf("languages" to listOf("en", "es")))
            "POST terms/acceptance" -> withUser(this) { acceptTerms(it, body ?: JsonObject()) }
            else -> null
        }
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun contact(body: JsonObject) = body.text("email") ?: body.text("phoneNumber") ?: body.text("phone")

    private fun withUser(request: ServerRequest, answer: (Account) -> MockResponse): MockResponse {
        val id = request.userId ?: return server.error(401, "Not signed in or the token expired")
        val account = accounts.users[id] ?: return server.error(404, "No such user")
        return answer(account)
    }

    private fun token(body: JsonObject): MockResponse {
        val userId = when (body.text("grant_type")) {
            "client_credentials" -> {
                // the app's own token: it names no user
                return server.json(mapOf("access_token" to UUID.randomUUID().toString(), "expires_in" to 3600))
            }
            "password" -> body.text("user_id")?.takeIf { accounts.users[it]?.password == body.text("password") }
            "refresh_token" -> accounts.refreshTokens[body.text("refresh_token") ?: ""]
            else -> return server.error(400, "Unsupported grant type")
        } ?: return server.error(401, "Invalid credentials")
        val refresh = UUID.randomUUID().toString().also { accounts.refreshTokens[it] = userId }
        return server.json(mapOf(
            "access_token" to server.issueAccessToken(userId, accounts.tokenLifetimeMillis),
            "id_token" to server.issueAccessToken(userId, accounts.tokenLifetimeMillis),
            "refresh_token" to refresh,
            "expires_in" to accounts.tokenLifetimeMillis / 1000
        ))
    }

    private fun requestCode(body: JsonObject): MockResponse {
        val contact = contact(body) ?: return server.error(400, "An e-mail address or phone number is required")
        val code = "%06d".format(Random.nextInt(1_000_000))
        accounts.codes[contact] = code
        val channel = if (body.text("email") != null) "e-mail" else if (body.get("preferVoice")?.asBoolean == true) "voice call" else "SMS"
        server.log.info("Sign-in code for $contact by $channel: $code")
        return server.empty()
    }

    private fun confirm(body: JsonObject): MockResponse {
        val contact = contact(body) ?: return server.error(400, "An e-mail address or phone number is required")
        if (accounts.codes[contact] == null || accounts.codes[contact] != body.text("code")) {
            return server.error(400, "The code is not valid")
        }
        accounts.codes.remove(contact)
        val tempPassword = UUID.randomUUID().toString().also { accounts.confirmed[it] = contact }
        return server.json(mapOf("userExists" to (accounts.byContact(contact) != null), "tempPassword" to tempPassword))
    }

    /** Four digits, not all the same and not a run like 1234 or 4321. */
    private fun isWeak(pin: String?): Boolean {
        if (pin == null || !pin.matches(Regex("\\d{4}"))) return true
        val steps = pin.zipWithNext { a, b -> b - a }.toSet()
        return steps == setOf(0) || steps == setOf(1) || steps == setOf(-1)
    }

    private fun credentials(account: Account) = server.json(mapOf("userId" to account.id, "password" to account.password))

    private fun createUser(body: JsonObject): MockResponse {
        val contact = contact(body)
        val tempPassword = body.text("tempPassword") ?: ""
        if (contact == null || accounts.confirmed[tempPassword] != contact) {
            return server.error(401, "The e-mail address or phone number is not confirmed")
        }
        if (accounts.byContact(contact) != null) return server.error(409, "An account already exists for $contact")
        if (isWeak(body.text("pinCode"))) return server.error(400, "The PIN is too weak")
        accounts.confirmed.remove(tempPassword)
        return credentials(accounts.create(body.text("email"), body.text("phoneNumber"), body.text("pinCode")!!))
    }

    private fun verify(body: JsonObject): MockResponse {
        val account = contact(body)?.let { accounts.byContact(it) }
            ?: return server.error(422, "No account for this e-mail address or phone number")
        if (account.pin != body.text("pinCode")) return server.error(401, "Wrong PIN")
        return credentials(account)
    }

    private fun resetPin(body: JsonObject): MockResponse {
        val contact = accounts.confirmed[body.text("tempPassword") ?: ""]
            ?: return server.error(401, "The e-mail address or phone number is not confirmed")
        val account = accounts.byContact(contact) ?: return server.error(409, "No account to reset for $contact")
        if (isWeak(body.text("pinCode"))) return server.error(400, "The PIN is too weak")
        account.pin = body.text("pinCode")!!
        accounts.confirmed.remove(body.text("tempPassword"))
        return server.empty()
    }

    private fun userJson(account: Account) = mapOf(
        "id" to account.id, "firstName" to account.firstName, "lastName" to account.lastName,
        "email" to account.email, "phone" to account.phone
    )

    private fun updateUser(account: Account, body: JsonObject): MockResponse {
        body.text("firstName")?.let { account.firstName = it }
        body.text("lastName")?.let { account.lastName = it }
        body.text("email")?.let { account.email = it }
        body.text("phone")?.let { account.phone = it }
        return server.json(body)
    }

    private fun deleteUser(account: Account): MockResponse {
        accounts.users.remove(account.id.toString())
        server.accessTokens.entries.removeIf { it.value.first == account.id.toString() }
        accounts.refreshTokens.values.removeIf { it == account.id.toString() }
        return server.empty()
    }

    private fun acceptTerms(account: Account, body: JsonObject): MockResponse {
        val ids = body.getAsJsonArray("ids")?.map { it.asString } ?: accounts.terms.map { it.first }
        if (body.get("accepted")?.asBoolean == false) account.acceptedTerms.removeAll(ids.toSet())
        else account.acceptedTerms.addAll(ids)
        return server.empty()
    }
}
