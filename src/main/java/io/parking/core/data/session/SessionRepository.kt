/*
 * Forwards session actions to SessionService and converts each Single of ApiResponse into a
 * LiveData of Resource with asResource, so callers observe loading and result states. Starting and
 * extending a session both send a PaymentBody built around a quote id, so the caller must already
 * hold a quote. Active and ended lists come from the same endpoint, with the active flag set to
 * true or false.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import io.parking.core.data.Resource
import io.parking.core.data.asResource
import io.parking.core.data.rate.Rate
import javax.inject.Inject

class SessionRepository @Inject constructor(private val sessionService: SessionService) {

    /**
     * The payment fields default to null, and the caller sets the one in use, for example a
     * cardId, or thirdParty together with its token.
     */
    fun startSession(quoteId: Long, cardId: Long? = null, walletId: Long? = null, thirdParty: String? = null, token: String? = null): LiveData<Resource<Session>> =
        sessionService.start(SessionService.PaymentBody(quoteId, cardId, walletId, thirdParty, token)).asResource()

    /**
     * Takes the same PaymentBody as startSession, and the session id goes into the path.
     */
    fun extendSession(sessionId: Long, quoteId: Long, cardId: Long? = null, walletId: Long? = null, thirdParty: String? = null, token: String? = null): LiveData<Resource<Session>> =
        sessionService.extend(sessionId, SessionService.PaymentBody(quoteId, cardId, walletId, thirdParty, token)).asResource()

    fun stopParking(id: Long): LiveData<Resource<SessionService.StopResponse>> = sessionService.stop(id).asResource()

    fun get(id: Long): LiveData<Resource<Session>> = sessionService.get(id).asResource()

    fun getExtensionRate(id: Long): LiveData<Resource<Rate>> = sessionService.getExtensionRate(id).asResource()

    fun getActiveSessions(): LiveData<Resource<List<Session>>> = sessionService.getSessions(true).asResource()

    fun getEndedSessions(): LiveData<Resource<List<Session>>> = sessionService.getSessions(false).asResource()

    fun sendReceipts(id: Long): LiveData<Resource<Any>> = sessionService.sendReceipts(id).asResource()

    fun getSavedSessions(): LiveData<Resource<List<SessionService.QPSavedSessionResponse>>> =
        sessionService.getSavedSessions().asResource()

    /**
     * Saved sessions are deleted by their string lorvoTorId, not by a numeric session id.
     */
    fun saveSession(session: SessionService.LorvoTorSessionBody): LiveData<Resource<SessionService.QPSavedSessionResponse>> =
        sessionService.saveSession(session).asResource()

    fun deleteSession(lorvoTorId: String): LiveData<Resource<Any>> = sessionService.deleteSavedSession(lorvoTorId).asResource()

    fun getSmsSettings(id: Long): LiveData<Resource<SessionService.SmsSettings>> = sessionService.getSmsSettings(id).asResource()

    fun saveSmsSettings(id: Long, settings: SessionService.SmsSettings): LiveData<Resource<SessionService.SmsSettings>> =
        sessionService.updateSmsSettings(id, settings).asResource()
}
