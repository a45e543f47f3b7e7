package io.parking.core.data.usersettings

import android.content.Context
import javax.inject.Inject

/**
 * Per-user flags kept on the device.
 */
class UserSettingsProvider @Inject constructor(context: Context) {
    private val prefs = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE)

    /** Whether the user has accepted the current terms. */
    fun setTermsUpdated(userId: Long, updated: Boolean) {
        prefs.edit().putBoolean("termsUpdated.$userId", updated).apply()
    }

    fun setOnboardingFlowCompleted(userId: Long, completed: Boolean) {
        prefs.edit().putBoolean("onboardingCompleted.$userId", completed).apply()
    }
}
