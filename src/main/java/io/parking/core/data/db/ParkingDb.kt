/*
 * Persists the user as Gson JSON in private preferences, and each read parses it again, so every
 * get returns a new object.
 */
package io.parking.core.data.db

import android.content.Context
import com.google.gson.Gson
import io.parking.core.data.user.User
import javax.inject.Inject

/**
 * The app's local store of what the server sent: the signed-in user.
 */
class ParkingDb @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("parking_db", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Setting null stores a null string, which removes the entry, so a later get returns null.
     */
    var user: User?
        get() = prefs.getString("user", null)?.let { gson.fromJson(it, User::class.java) }
        set(value) = prefs.edit().putString("user", value?.let { gson.toJson(it) }).apply()

    fun clearAllTables() {
        // Wipes every key in this preferences file, the user included.
        prefs.edit().clear().apply()
    }
}
