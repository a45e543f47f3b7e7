package io.parking.core.data.auth

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import java.io.IOException
import javax.inject.Inject

/**
 * Gets tokens from the token endpoint and keeps them in the [TokenRepository].
 */
class TokenClient @Inject constructor(
    private val tokenService: TokenService,
    private val tokenRepository: TokenRepository
) {

    /** The stored token; fails when there is none. */
    fun load(key: String): Single<Token> = tokenRepository.load(key).toSingle()

    fun clear(): Completable = Completable.fromAction { tokenRepository.clear() }

    /** Signs the user in: their access, id and refresh tokens. */
    fun requestTokens(userId: Long, password: String): Completable =
        request(TokenService.TokenRequest("password", userId = userId, password = password)).ignoreElement()

    /** The app's own access token, which the sign-in code requests carry. */
    fun requestInitial(): Flowable<Token> =
        request(TokenService.TokenRequest("client_credentials")).toFlowable()

    /** New tokens for the stored refresh token. */
    fun refresh(): Completable = tokenRepository.load("refresh_token").toSingle()
        .flatMap { request(TokenService.TokenRequest("refresh_token", refreshToken = it.value)) }
        .ignoreElement()

    private fun request(body: TokenService.TokenRequest): Single<Token> =
        tokenService.token(body).map { response ->
            val tokens = response.body ?: throw IOException("Token request failed: ${response.errorMessage}")
            val expiresAt = System.currentTimeMillis() + tokens.expiresIn * 1000
            val access = Token(tokens.accessToken, expiresAt)
            tokenRepository.save("access_token", access)
            tokens.idToken?.let { tokenRepository.save("id_token", Token(it, expiresAt)) }
            tokens.refreshToken?.let { tokenRepository.save("refresh_token", Token(it, Long.MAX_VALUE)) }
            access
        }
}
