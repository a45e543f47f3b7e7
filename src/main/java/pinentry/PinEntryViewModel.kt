package pinentry

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService.Method
import io.parking.core.data.auth.CredentialException
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable

/**
 * The PIN screen's state: the PIN typed, whether it may be submitted, and the sign-in (Enter), new
 * account (Create, then ConfirmRegister) or new PIN (Reset, then ConfirmReset) that it leads to.
 */
class PinEntryViewModel @javax.inject.Inject constructor(private val authClient: AuthClient) : ViewModel() {

    /** The ordinal goes into the screen's arguments: keep the order. */
    enum class Mode { Enter, Reset, Create, ConfirmRegister, ConfirmReset }

    val mode = MutableLiveData<Mode>()
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Exception?>()
    val submitEnabled = MutableLiveData<Boolean>()
    val authenticated = MutableLiveData<Boolean>()

    /** The PIN as typed now. */
    val pin = MutableLiveData<String?>()

    /** The PIN chosen first (Create, Reset), which the confirmation must match. */
    private var chosenPin: String? = null
    private val disposables = CompositeDisposable()

    fun onPinChanged(pin: String) {
        this.pin.value = pin
        if (pin.isNotEmpty()) error.value = null
        setSubmitEnabled(pin.length == PIN_LENGTH)
    }

    /** Enables submitting only for a PIN of the right length; asked to enable it for another, tells the length. */
    fun setSubmitEnabled(enabled: Boolean) {
        var allowed = enabled
        if (enabled) {
            try {
                AuthClient.validate(pin.value.orEmpty(), validLength = PIN_LENGTH)
            } catch (e: CredentialException) {
                error.value = e
                allowed = false
            }
        }
        if (submitEnabled.value != allowed) submitEnabled.value = allowed
    }

    fun setPin(pin: String?) {
        chosenPin = pin
    }

    fun login(method: Method, value: String, tempPassword: String?) =
        run(null) { authClient.authenticate(method, value, it, tempPassword) }

    fun register(method: Method, value: String, tempPassword: String?) =
        run(chosenPin) { authClient.createUser(method, value, it, tempPassword) }

    fun confirmReset(method: Method, value: String, tempPassword: String?) =
        run(chosenPin) { authClient.resetPin(method, value, it, tempPassword) }

    /** Checks the typed PIN (against [firstPin], when given), then runs the request and tells its outcome. */
    private fun run(firstPin: String?, request: (String) -> Completable) {
        val typed = pin.value.orEmpty()
        try {
            AuthClient.validate(typed, firstPin, PIN_LENGTH)
        } catch (e: CredentialException) {
            error.value = e
            return
        }
        loading.value = true
        disposables.add(request(typed).subscribe({
            loading.value = false
            authenticated.value = true
        }, {
            loading.value = false
            error.value = it as? Exception ?: Exception(it)
        }))
    }

    override fun onCleared() {
        disposables.clear()
    }

    companion object {
        const val PIN_LENGTH = 4
    }
}
