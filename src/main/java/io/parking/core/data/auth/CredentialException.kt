package io.parking.core.data.auth

/**
 * A sign-in credential (code or PIN) that was refused, locally or by the server.
 */
open class CredentialException(message: String? = null) : Exception(message)

/** The input does not have the length that it must have. */
class InvalidInputException(validLength: Int) : CredentialException("Input must have $validLength characters") {
    val desiredLength = validLength
}

/** The PIN and its confirmation differ. */
class MismatchedInputException : CredentialException("Inputs do not match")

/** The server refused the code or PIN; [message] is its reason. */
class WrongCredentialException(message: String?) : CredentialException(message)

/** The server refused a new PIN as too weak, on the create or the reset screen. */
class WeakCredentialException(message: String?, val screen: Screen) : CredentialException(message) {
    enum class Screen { CREATE, RESET }
}

class UnknownErrorException : CredentialException()

/** A failed authentication request with its HTTP [code]. */
class AuthException(val code: Int, message: String?, val reason: Reason) : Exception(message) {
    enum class Reason { CANNOT_RESET, UNKNOWN }
}
