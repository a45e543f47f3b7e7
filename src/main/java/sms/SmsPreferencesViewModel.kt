/*
 * Loads the user first, then the session's SMS settings, and reports each step as a ViewState
 * through one MediatorLiveData; submit saves the settings and ends with CloseScreen or
 * ServerError. Each source is removed once it leaves LOADING, so each load or save reports its
 * outcome once. loadSession sets the session id that submit saves to, so it has to run first.
 */
package sms

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserType
import io.parking.core.data.user.userType
import javax.inject.Inject

/**
 * Whether a session's receipt and reminders go by SMS, and to which number: loads them with the
 * user (whose phone is the number when none is set) and saves them.
 */
class SmsPreferencesViewModel @Inject constructor(
    private val sessionRepository: SessionRepository,
    private val userRepository: UserRepository
) : androidx.lifecycle.ViewModel() {
    private val state = MediatorLiveData<ViewState>()
    /**
     * Zero until loadSession sets it; submit uses whatever is stored.
     */
    private var sessionId = 0L
    /**
     * Set by restoreState. When present, onLoaded follows the stored model with this typed number,
     * so the typed number replaces the server's.
     */
    private var savedPhoneState: SavedPhoneState? = null
    private var userType = UserType.EMAIL

    fun viewState(): LiveData<ViewState> = state

    fun defaultCountryIso() = DEFAULT_ISO

    fun loadSession(sessionId: Long) {
        this.sessionId = sessionId
        state.value = ShowProgress
        val user = userRepository.load()
        // The settings request starts only once the user resource leaves LOADING, whatever its
        // status, so a failed user load still goes on with null user data.
        state.addSource(user) { userResource ->
            if (userResource.status == Status.LOADING) return@addSource
            // Removing the source first keeps a later user emission from starting a second
            // settings request.
            state.removeSource(user)
            val settings = sessionRepository.getSmsSettings(sessionId)
            state.addSource(settings) {
                if (it.status != Status.LOADING) {
                    state.removeSource(settings)
                    onLoaded(userResource.data, it)
                }
            }
        }
    }

    fun restoreState(saved: SavedPhoneState?) {
        savedPhoneState = saved
    }

    fun submit(submission: PhoneSubmission) {
        // A number is needed only when receipts or reminders are on; with both off, a blank number
        // is sent as it is.
        if ((submission.receiptsEnabled || submission.remindersEnabled) && submission.nationalPhone.isBlank()) {
            state.value = PhoneRequired
            return
        }
        state.value = ShowProgress
        val body = SessionService.SmsSettings(submission.phoneWithCode, submission.receiptsEnabled, submission.remindersEnabled)
        val result = sessionRepository.saveSmsSettings(sessionId, body)
        state.addSource(result) {
            if (it.status == Status.LOADING) return@addSource
            state.removeSource(result)
            // Both values are set one after the other, so the observer sees progress hidden before
            // the result.
            state.value = HideProgress
            state.value = if (it.status == Status.SUCCESS) CloseScreen else ServerError
        }
    }

    private fun onLoaded(user: User?, settings: Resource<SessionService.SmsSettings>) {
        state.value = HideProgress
        val data = settings.data
        // Missing data counts as a failure even when the status is SUCCESS.
        if (settings.status != Status.SUCCESS || data == null) {
            state.value = ServerError
            return
        }
        userType = user?.userType ?: UserType.EMAIL
        // A number stored in the settings wins over the user's phone. With no stored number and a
        // user phone of "+447700900123", this gives ("GB", "7700900123").
        val (iso, national) = splitPhone(data.phone ?: user?.phone)
        state.value = StoredModel(userType, iso, national, data.receiptsEnabled, data.remindersEnabled)
        savedPhoneState?.let { state.value = PhoneModel(userType, it.countryIso, it.phone) }
    }

    companion object {
        const val DEFAULT_ISO = "US"

        /**
         * The country (ISO code) and national number of a stored number: "+447700900123" gives
         * ("GB", "7700900123"); a number without "+" is read as a US one. No number, or one that
         * cannot be read, gives no country and the digits as they are.
         */
        fun splitPhone(phone: String?): Pair<String?, String> {
            // A null or blank number gives no country and empty digits.
            if (phone.isNullOrBlank()) return null to ""
            val util = PhoneNumberUtil.getInstance()
            return try {
                // DEFAULT_ISO is the region used only when the number has no leading "+".
                val number = util.parse(phone, DEFAULT_ISO)
                util.getRegionCodeForNumber(number) to number.nationalNumber.toString()
            } catch (e: NumberParseException) {
                null to phone
            }
        }
    }
}
