/*
 * Turns the auth service and token client into Rx streams and LiveData resources for creating an
 * account, logging in with a PIN, resetting a PIN, requesting and confirming verification codes,
 * and logging out. createUser and authenticate follow the same path: call the service, turn HTTP
 * failures into domain exceptions, request tokens with the returned userId and password, save the
 * user while binding the support session, and then push AUTHORIZATION_COMPLETE. resetPin runs
 * authenticate only after the reset succeeds. The code-request methods push AUTHORIZATION_PENDING
 * each time their network call is built. Rx work subscribes on the IO scheduler and delivers on
 * the main thread.
 */
package io.parking.core.data.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.toLiveData
import androidx.lifecycle.Transformations
import helpshift.HelpshiftSession
import io.parking.core.data.AbsentLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.BasicErrorParser
import io.parking.core.data.db.ParkingDb
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.parking.core.data.user.UserService
import io.reactivex.Completable
import io.reactivex.Single
import io.parking.core.data.usersettings.UserSettingsProvider
import retrofit2.HttpException
import session.SessionTracker

/**
 * Authentication client for handling requests of:
 *  - user creation,
 *  - authentication (login, pin reset, logout).
 */
class AuthClient(

    private val appSchedulerPool: SchedulerPool,
    private val authService: AuthService,
    private val tokenClient: TokenClient,
    private val parkingDb: ParkingDb,
    private val appExecutors: AppExecutors,
    private val authEventProvider: AuthorizationEventProvider,
    private val userRepository: UserRepository,
    private val userSettingsProvider: UserSettingsProvider,
    private val termsAndConditionsRepository: TermsAndConditionsRepository
) {

    /**
     * Runs local checks before any network call. The match check comes first, so validate("1234",
     * "123", 4) throws MismatchedInputException rather than a length error. validate("123", null,
     * 4) skips the match check and throws InvalidInputException with validLength 4.
     */
    companion object LocalCredentialValidator {

        /**
         * Validates the parameters for format consistency and match, optionally.
         */
        @Throws(InvalidInputException::class, MismatchedInputException::class)
        fun validate(
            input: String,
            other: String? = null,
            validLength: Int
        ) {
            if (other != null && input != other) throw MismatchedInputException()
            if (input.length != validLength) throw InvalidInputException(validLength = validLength)
        }
    }

    /**
     * helpshiftLogin and helpshiftLogout both forward to this shared HelpshiftSession object.
     */
    private val delegate = HelpshiftSession

    /**
     * Creates a user using email or phone.
     * @param type the method of input which is used for verification (phone, email, etc.)
     * @param value either the user's email or phone depending on [type]
     * @param pin the user's pin
     * @param tempPassword the temporary password of the user
     */
    fun createUser(type: AuthService.Method, value: String, pin: String, tempPassword: String?) =
        authService
            .createUser(
                when (type) {
                    // Only EMAIL fills the email field; PHONE and VOICE both fall to the else
                    // branch and send the value as phoneNumber.
                    AuthService.Method.EMAIL -> {
                        UserService.CreateUserBody(
                            email = value,
                            pinCode = pin,
                            tempPassword = tempPassword
                        )
                    }
                    else -> {
                        UserService.CreateUserBody(
                            phoneNumber = value,
                            pinCode = pin,
                            tempPassword = tempPassword
                        )
                    }
                }

            )
            .onErrorResumeNext {
                // A 400 response becomes a WeakCredentialException tagged with the CREATE screen.
                // Another HTTP error with a body becomes a WrongCredentialException carrying the
                // parsed server message. An HTTP error without a body, or any non-HTTP failure,
                // becomes UnknownErrorException.
                if (it is HttpException) {
                    val parser = BasicErrorParser()
                    if (it.code() == 400) Single.error(
                        WeakCredentialException(
                            it.message,
                            WeakCredentialException.Screen.CREATE
                        )
                    )
                    else if (it.response()?.errorBody() != null)
                        Single.error(
                            WrongCredentialException(
                                parser.getError(it.response()?.errorBody()?.string().orEmpty())
                            )
                        )
                    else Single.error(UnknownErrorException())
                } else {
                    Single.error(UnknownErrorException())
                }
            }
            .flatMapCompletable {
                // Tokens are requested with the userId and password from the create response, and
                // the user is saved only after that completes. Inside the updateTrackers lambda,
                // this is the saved User, so the support login and the terms flags are set for
                // that user.
                tokenClient
                    .requestTokens(it.userId, it.password)
                    .andThen(
                        userRepository.save(updateTrackers = {
                            helpshiftLogin(this)

                            // the new user starts with the current terms already accepted
                            id?.let { userId -> userSettingsProvider.setTermsUpdated(userId, true) }
                            termsAndConditionsRepository.updateAllDocuments(true)
                        })
                    )
                    .doOnComplete {
                        // Fires only after both the token request and the save complete, so
                        // listeners never see a completed login without stored tokens.
                        authEventProvider.push(AuthorizationEventProvider.Event.AUTHORIZATION_COMPLETE)
                    }
            }
            .subscribeOn(appSchedulerPool.getIo())
            .observeOn(appSchedulerPool.getMainThread())

    /**
     * Authenticates a user using phone number or email.
     * @param type the method of input which is used for verification (phone, email, etc.)
     * @param value either the user's email or phone depending on [type]
     * @param pin the user's pin
     * @param tempPassword the temporary password of the user
     */
    fun authenticate(
        type: AuthService.Method,
        value: String,
        pin: String,
        tempPassword: String?
    ) =
        authService
            .verify(
                when (type) {
                    AuthService.Method.EMAIL -> {
                        AuthService.VerifyPinBody(email = value, pinCode = pin, tempPassword = tempPassword)
                    }
                    else -> {
                        AuthService.VerifyPinBody(phoneNumber = value, pinCode = pin, tempPassword = tempPassword)
                    }
                }
            )
            .onErrorResumeNext {
                if (value.isNotEmpty() && tempPassword != "" && pin.isEmpty()) {
                    return@onErrorResumeNext Single.error(Exception("pinNotAvailable"))
                } else if (it.message == "Invalid PIN") {
                    return@onErrorResumeNext Single.error(Exception("Invalid PIN"))
                }

                if (it is HttpException && it.response()?.errorBody() != null) {
                    // A 422 with an error body is reported by fixed text, and its body is never
                    // parsed.
                    if (it.response()?.code() == 422) {
                        return@onErrorResumeNext Single.error(Exception("Failed to retrieve account information for parker"))
                    }

                    val parser = BasicErrorParser()
                    Single.error(
                        WrongCredentialException(
                            parser.getError(it.response()?.errorBody()?.string().orEmpty())
                        )
                    )
                } else {
                    // HTTP errors without a body and all non-HTTP failures end here as
                    // UnknownErrorException.
                    Single.error(UnknownErrorException())
                }
            }
            .flatMapCompletable {
                tokenClient
                    .requestTokens(it.userId, it.password)
                    .andThen(userRepository.save(updateTrackers = { helpshiftLogin(this) }))
                    .doOnComplete {
                        authEventProvider.push(AuthorizationEventProvider.Event.AUTHORIZATION_COMPLETE)
                    }
            }
            .subscribeOn(appSchedulerPool.getIo())
            .observeOn(appSchedulerPool.getMainThread())


    /**
     * Emits true once the stored "id_token" loads, and false if loading fails. The token is not
     * checked for validity.
     */
    fun isLoggedIn() = tokenClient
        .load("id_token")
        .toFlowable()
        .map { true }
        .onErrorReturn { false }

    fun logout() {
        Completable
            .fromAction {
                // blockingGet makes token clearing finish before the tables are wiped. The whole
                // action runs on the IO scheduler, so the block stays off the main thread.
                tokenClient.clear().blockingGet()
                parkingDb.clearAllTables()
                // UNAUTHORIZED is pushed only after tokens and local data are gone, followed by
                // the session tracker reset.
                authEventProvider.push(AuthorizationEventProvider.Event.UNAUTHORIZED)
                SessionTracker.reset()
            }
            .subscribeOn(appSchedulerPool.getIo()).subscribe()
    }

    /**
     * Resets the pin and then authenticates the user with the new pin.
     */
    fun resetPin(
        type: AuthService.Method,
        value: String,
        pin: String,
        tempPassword: String?
    ): Completable =
        authService
            .resetPin(AuthService.ResetPinBody(pinCode = pin, tempPassword = tempPassword ?: ""))
            .onErrorResumeNext {
                // A null tempPassword was sent as "". A 400 becomes a WeakCredentialException for
                // the RESET screen, a 409 becomes an AuthException with CANNOT_RESET, and other
                // HTTP codes become AuthException with UNKNOWN. Any mapped error ends the chain
                // before authenticate runs.
                if (it is HttpException) {
                    if (it.code() == 400) Completable.error(
                        WeakCredentialException(
                            it.message,
                            WeakCredentialException.Screen.RESET
                        )
                    )
                    else Completable.error(
                        AuthException(
                            it.code(), it.message(), if (it.code() == 409)
                                AuthException.Reason.CANNOT_RESET else AuthException.Reason.UNKNOWN
                        )
                    )
                } else {
                    // Non-HTTP failures become a bare Exception with no message.
                    Completable.error(Exception())
                }
            }
            .andThen(authenticate(type, value, pin, tempPassword))
            .subscribeOn(appSchedulerPool.getIo())
            .observeOn(appSchedulerPool.getMainThread())

    /**
     * Requests a user verification code based on the auth method.
     */
    fun requestCode(type: AuthService.Method, value: String): LiveData<Resource<Void>> {
        // A new resource object is built for each call, and asLiveData exposes its Resource stream
        // to the caller.
        return object : NetworkUnboundResource<Void>(appExecutors) {

            override fun createCall(): LiveData<ApiResponse<Void>> {
                // AUTHORIZATION_PENDING is pushed every time createCall runs, before the request
                // is sent.
                authEventProvider.push(AuthorizationEventProvider.Event.AUTHORIZATION_PENDING)
                return authService.request(
                    when (type) {
                        AuthService.Method.EMAIL -> {
                            AuthService.RequestBody(email = value)
                        }

                        AuthService.Method.PHONE -> {
                            AuthService.RequestBody(phoneNumber = value)
                        }

                        // VOICE uses the phone field and adds preferVoice. This when has no else
                        // branch, so a new Method value needs a branch here and in
                        // requestInitialToken.
                        AuthService.Method.VOICE -> {
                            AuthService.RequestBody(phoneNumber = value, preferVoice = true)
                        }
                    }
                )
            }
        }.asLiveData()
    }

    fun requestInitialToken(type: AuthService.Method, value: String): LiveData<Resource<Void>> {
        return object : NetworkUnboundResource<Void>(appExecutors) {

            override fun createCall(): LiveData<ApiResponse<Void>> {
                authEventProvider.push(AuthorizationEventProvider.Event.AUTHORIZATION_PENDING)
                return try {
                    // requestInitial runs on the IO scheduler. Its result drives the switchMap
                    // below, so the code request is sent only after the initial token call emits.
                    val tokenResponse = tokenClient
                        .requestInitial()
                        .subscribeOn(appSchedulerPool.getIo())
                    // Each emission of the token LiveData starts a new service request, and
                    // switchMap drops the previous one.
                    Transformations.switchMap(tokenResponse.toLiveData()) {
                        authService.request(
                            when (type) {
                                AuthService.Method.EMAIL -> {
                                    AuthService.RequestBody(email = value)
                                }

                                AuthService.Method.PHONE -> {
                                    AuthService.RequestBody(phoneNumber = value)
                                }

                                AuthService.Method.VOICE -> {
                                    AuthService.RequestBody(phoneNumber = value, preferVoice = true)
                                }
                            }
                        )
                    }
                } catch (e: Exception) {
                    // The catch covers only exceptions thrown while the chain is being built. In
                    // that case the resource gets an AbsentLiveData instead of a response.
                    AbsentLiveData.create()
                }
            }
        }.asLiveData()
    }

    /**
     * Confirms the received code for the given email or phone number.
     */
    fun confirm(
        type: AuthService.Method,
        value: String,
        code: String
    ): LiveData<Resource<AuthService.ConfirmationResponse>> {
        return object : NetworkUnboundResource<AuthService.ConfirmationResponse>(appExecutors) {

            override fun createCall(): LiveData<ApiResponse<AuthService.ConfirmationResponse>> {
                // Non-email methods, including VOICE, are sent in the phone field here, not in
                // phoneNumber as the other bodies use.
                val body = when (type) {
                    AuthService.Method.EMAIL -> {
                        AuthService.ConfirmationBody(email = value, code = code)
                    }
                    else -> {
                        AuthService.ConfirmationBody(phone = value, code = code)
                    }
                }
                return authService.confirm(body)
            }
        }.asLiveData()
    }

    /**
     * Binds the user to the support session and unbinds it again.
     */
    fun helpshiftLogin(user: User) {
        // Called from the save callbacks in createUser and authenticate once tokens are stored.
        delegate.login(user)
    }

    fun helpshiftLogout() {
        // Not called from logout, so the support session stays bound unless a caller invokes this
        // separately.
        delegate.logout()
    }
}
