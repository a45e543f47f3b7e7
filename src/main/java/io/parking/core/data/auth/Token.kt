package io.parking.core.data.auth

/**
 * A stored token and when it expires (epoch millis).
 */
data class Token(val value: String, val expiresAt: Long) {
    fun isExpired() = System.currentTimeMillis() >= expiresAt
}

/** The token that the card (PCI) endpoints take, with the account key that cards are added under. */
data class PCIToken(val token: String, val accountKey: String?)
