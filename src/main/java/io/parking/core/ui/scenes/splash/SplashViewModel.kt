package io.parking.core.ui.scenes.splash

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.TokenRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.version.AppVersionService
import javax.inject.Inject

/**
 * The splash screen's steps: LOADING while the app's version is checked against the oldest one the
 * service still serves, then UPDATE_REQUIRED or PASS; then the user, if signed in, is loaded.
 */
class SplashViewModel @Inject constructor(
    private val context: Context,
    private val versionService: AppVersionService,
    private val tokenRepository: TokenRepository,
    private val userRepository: UserRepository,
    private val appExecutors: AppExecutors
) : ViewModel() {

    enum class SplashStep { LOADING, UPDATE_REQUIRED, PASS, PASS_FB, ENTER_PIN, PASS_PIN_FAILED }

    enum class SplashEvent(val event: String, val params: Map<String, Boolean>? = null) {
        FACEBOOK_LOGIN("login_facebook"),
        AUTO_LOGIN_SUCCESS("login_auto_success"),
        AUTO_LOGIN_FAIL("login_auto_fail"),
        AUTO_LOGIN_MISSING_KEYS("login_auto_missing_keys")
    }

    /** The version check runs while the step has an observer, so LOADING is seen before the result. */
    val splashStep = MediatorLiveData<SplashStep>()
    val splashEvent = MutableLiveData<SplashEvent>()

    /** The auto-login's user, id and sign-in method (ENTER_PIN); none here. */
    var pinUsername: String? = null
    var pinUserId: Long? = null
    var pinDestination: String? = null

    /** The signed-in user, or an error when nobody is signed in. */
    val userResource: LiveData<Resource<User>> by lazy {
        if (tokenRepository.load("id_token").blockingGet() != null) userRepository.load()
        else MutableLiveData(Resource.error("Not signed in", null))
    }

    fun start() {
        splashStep.value = SplashStep.LOADING
        val minimumVersion = object : NetworkUnboundResource<AppVersionService.AppVersion>(appExecutors) {
            override fun createCall() = versionService.minimumVersion()
        }.asLiveData()
        splashStep.addSource(minimumVersion) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    splashStep.removeSource(minimumVersion)
                    val required = resource.data?.minimumVersion
                    splashStep.value = if (required != null && isOlder(appVersion(), required)) SplashStep.UPDATE_REQUIRED else SplashStep.PASS
                }
                // without an answer the app is let through
                Status.ERROR -> {
                    splashStep.removeSource(minimumVersion)
                    splashStep.value = SplashStep.PASS
                }
                Status.LOADING -> {}
            }
        }
    }

    private fun appVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    companion object {
        /** Whether [version] comes before [other], compared number by number ("1.9" < "1.10"). */
        fun isOlder(version: String, other: String): Boolean {
            val parts = version.split(".").map { it.toIntOrNull() ?: 0 }
            val otherParts = other.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(parts.size, otherParts.size)) {
                val part = parts.getOrElse(i) { 0 }
                val otherPart = otherParts.getOrElse(i) { 0 }
                if (part != otherPart) return part < otherPart
            }
            return false
        }
    }
}
