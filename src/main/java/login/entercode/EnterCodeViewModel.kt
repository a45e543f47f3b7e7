package login.entercode

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.parking.core.data.Status
import io.parking.core.data.auth.AuthClient
import io.parking.core.data.auth.AuthService
import io.parking.core.data.auth.CredentialException
import io.parking.core.data.auth.InvalidInputException
import io.parking.core.data.auth.UnknownErrorException
import io.parking.core.data.auth.WrongCredentialException
import javax.inject.Inject

/**
 * The sign-in code that was sent to [value]: checks the typed code with the server, which tells
 * whether an account has that contact; sends the code again, or has it read out by a call.
 */
class EnterCodeViewModel @Inject constructor(private val authClient: AuthClient) : ViewModel() {

    /** How the code went to the user, and whether the contact has an account (the PIN is then asked for, else created). */
    class VerifyResult(val kind: AuthMethodKind, val tempPassword: String?) {
        enum class AuthMethodKind { EXISTING, NEW }
    }

    lateinit var authMethod: AuthService.Method
    lateinit var value: String
    var isoCode: String? = null
    private var code = ""

    /** True once the code has all its digits: it is then checked without a tap. */
    val autoSubmit = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    val credentialError = MutableLiveData<CredentialException?>()

    fun setUp(method: AuthService.Method, value: String, isoCode: String?) {
        authMethod = method
        this.value = value
        this.isoCode = isoCode
    }

    fun onCodeChanged(code: String) {
        this.code = code
        // typing again takes the last error away; the field emptied by that error keeps it
        if (code.isNotEmpty()) credentialError.value = null
        autoSubmit.value = code.length == CODE_LENGTH
    }

    fun verify(): LiveData<VerifyResult?> {
        try {
            AuthClient.validate(code, validLength = CODE_LENGTH)
        } catch (e: InvalidInputException) {
            credentialError.value = e
            return MutableLiveData(null)
        }
        loading.value = true
        return Transformations.map(authClient.confirm(authMethod, value, code)) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    loading.value = false
                    val confirmation = resource.data
                    VerifyResult(
                        if (confirmation?.userExists == true) VerifyResult.AuthMethodKind.EXISTING else VerifyResult.AuthMethodKind.NEW,
                        confirmation?.tempPassword
                    )
                }
                Status.ERROR -> {
                    loading.value = false
                    // the server refuses a wrong code with a client error
                    credentialError.value = if ((resource.error?.errorCode ?: 0) in 400..499) WrongCredentialException(resource.message) else UnknownErrorException()
                    null
                }
                Status.LOADING -> null
            }
        }
    }

    /** Sends the code again, the way it went before. */
    fun resendCode(): LiveData<Status> = Transformations.map(authClient.requestCode(authMethod, value)) { it.status }

    /** Has the code read out by a call to the phone number. */
    fun requestCall(): LiveData<Status> = Transformations.map(authClient.requestCode(AuthService.Method.VOICE, value)) { it.status }

    companion object {
        const val CODE_LENGTH = 6
    }
}
