/*
 * Keeps the user in a MediatorLiveData that loadUser fills from the repository, starting in init,
 * so observers of userData receive the profile without asking for it. updateUser marks saving,
 * waits for the repository's first non-loading result, maps a failure to a ProfileError posted on
 * errors, and reloads the user on success. countryIso derives a region from the stored phone
 * number. hasCards is set by the caller and read only by isSetupRequired. Card loading, account
 * deletion and logout pass straight through.
 */
package app.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.payments.cards.Card
import io.parking.core.data.payments.cards.CardRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import javax.inject.Inject

/** The signed-in user's profile: loads, saves and deletes it, and signs out. */
class ProfileViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val cardRepository: CardRepository,
    private val authClient: AuthClient
) : ViewModel() {

    enum class ProfileError { SERVER_ERROR, SPLIT_ACCOUNT_ERROR, INVALID_INPUT }

    /**
     * Only non-null data is written here, so a failed load keeps the last user shown.
     */
    private val user = MediatorLiveData<User>()
    private val saving = MutableLiveData(false)
    private val errors = MutableLiveData<ProfileError>()
    /**
     * Defaults to false, so isSetupRequired is true until setHasCards(true) is called.
     */
    private var hasCards = false

    init {
        loadUser()
    }

    private fun loadUser() {
        val load = userRepository.load()
        user.addSource(load) {
            // Loading emissions are skipped. The first final result detaches the source, so later
            // emissions from that load cannot overwrite the user.
            if (it.status == Status.LOADING) return@addSource
            user.removeSource(load)
            // An error with no data leaves the current value unchanged.
            it.data?.let { data -> user.value = data }
        }
    }

    fun userData(): LiveData<User> = user

    fun saving(): LiveData<Boolean> = saving

    fun errors(): LiveData<ProfileError> = errors

    /** The country of the user's phone number; "US" without one. */
    fun countryIso(): String {
        // Reads the current value. Before the first load finishes, or when the user has no phone,
        // this returns "US".
        val phone = user.value?.phone ?: return DEFAULT_ISO
        return try {
            val util = PhoneNumberUtil.getInstance()
            // A number without a country prefix is parsed as a US number. A number the library
            // cannot parse falls back to "US" through the catch below.
            util.getRegionCodeForNumber(util.parse(phone, DEFAULT_ISO)) ?: DEFAULT_ISO
        } catch (e: NumberParseException) {
            DEFAULT_ISO
        }
    }

    fun selectedCountryIso(): String = countryIso()

    fun cards(): LiveData<Resource<List<Card>>> = cardRepository.getCards()

    fun setHasCards(hasCards: Boolean) {
        this.hasCards = hasCards
    }

    /** During onboarding a user without a card still has to add one. */
    fun isSetupRequired() = !hasCards

    /** Saves [updates]; the result is true once the server has them. */
    fun updateUser(updates: UserService.UserUpdates): LiveData<Boolean> {
        // Set before the request and cleared on the first final result, whether it succeeds or
        // fails.
        saving.value = true
        val result = MediatorLiveData<Boolean>()
        val update = userRepository.update(updates)
        result.addSource(update) {
            if (it.status == Status.LOADING) return@addSource
            // The source is detached after its first final result, so the returned LiveData emits
            // exactly once per call.
            result.removeSource(update)
            saving.value = false
            if (it.status == Status.SUCCESS) {
                result.value = true
                // Reloads the user so that userData reflects what the server stored. Each
                // successful save attaches a new load.
                loadUser()
            } else {
                // 400 and 422 map to INVALID_INPUT and 409 maps to SPLIT_ACCOUNT_ERROR. Any other
                // code, including a missing error or code, maps to SERVER_ERROR.
                errors.value = when (it.error?.errorCode) {
                    400, 422 -> ProfileError.INVALID_INPUT
                    409 -> ProfileError.SPLIT_ACCOUNT_ERROR
                    else -> ProfileError.SERVER_ERROR
                }
                result.value = false
            }
        }
        return result
    }

    /** Deletes the account on the server. */
    fun deleteAccountResult(): LiveData<Resource<Void>> = userRepository.delete()

    fun clearSession() = authClient.logout()

    companion object {
        private const val DEFAULT_ISO = "US"
    }
}
