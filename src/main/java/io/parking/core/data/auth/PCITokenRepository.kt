/*
 * Keeps each PCI token and its account key in private preferences, and stores the account key
 * under the token's key with ".accountKey" appended.
 */
package io.parking.core.data.auth

import android.content.Context
import javax.inject.Inject

/**
 * Stores the PCI token ("pci_access_token") that UserRepository fetches.
 */
class PCITokenRepository @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("pci_tokens", Context.MODE_PRIVATE)

    /**
     * Returns null when no token is saved under key, and the account key may be null even when a
     * token is saved.
     */
    suspend fun load(key: String): PCIToken? =
        prefs.getString(key, null)?.let { PCIToken(it, prefs.getString("$key.accountKey", null)) }

    fun save(key: String, token: PCIToken) {
        prefs.edit().putString(key, token.token).putString("$key.accountKey", token.accountKey).apply()
    }
}
