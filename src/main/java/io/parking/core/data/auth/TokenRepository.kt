package io.parking.core.data.auth

import android.content.Context
import io.reactivex.Maybe
import javax.inject.Inject

/**
 * Stores the tokens by name ("access_token", "id_token", "refresh_token") in the app's preferences.
 */
class TokenRepository @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("tokens", Context.MODE_PRIVATE)

    /** The stored token, or empty. */
    fun load(key: String): Maybe<Token> = Maybe.fromCallable {
        prefs.getString(key, null)?.let { Token(it, prefs.getLong("$key.expiresAt", Long.MAX_VALUE)) }
    }

    fun save(key: String, token: Token) {
        prefs.edit().putString(key, token.value).putLong("$key.expiresAt", token.expiresAt).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
