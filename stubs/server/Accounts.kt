// Part of the stand-in for the parking service's REST server (see ParkingServer.kt): the accounts,
// sign-in codes, PINs, refresh tokens and accepted terms, in memory.
package stubs.server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Account(
    val id: Long,
    var email: String?,
    var phone: String?,
    var pin: String,
    /** What the token endpoint takes with the user id. */
    val password: String = UUID.randomUUID().toString()
) {
    var firstName: String? = null
    var lastName: String? = null
    val acceptedTerms = mutableSetOf<String>()
}

class Accounts {
    private val nextId = AtomicLong(1001)

    /** Users by id (as the string that ServerRequest.userId carries). */
    val users = ConcurrentHashMap<String, Account>()

    /** The last code sent to an e-mail address or phone number. */
    val codes = ConcurrentHashMap<String, String>()

    /** Temporary passwords handed out on code confirmation, to the confirmed e-mail or phone. */
    val confirmed = ConcurrentHashMap<String, String>()

    val refreshTokens = ConcurrentHashMap<String, String>()

    /** The oldest app version served: the splash asks an older app to update. */
    @Volatile var minimumAppVersion = "1.0"

    /** How long access and id tokens last. */
    @Volatile var tokenLifetimeMillis = 3_600_000L

    fun byContact(contact: String) = users.values.firstOrNull { it.email == contact || it.phone == contact }

    fun create(email: String?, phone: String?, pin: String) =
        Account(nextId.getAndIncrement(), email, phone, pin).also { users[it.id.toString()] = it }

    /** The legal documents that users accept: id, type and content. */
    val terms = listOf(
        Triple("tos-1", "Terms of Service", "<h1>Terms of Service</h1><p>Parking is paid for the time bought.</p>"),
        Triple("pp-1", "Privacy Policy", "<h1>Privacy Policy</h1><p>Your data is used to run your parking sessions.</p>")
    )
}
