/*
 * Loads the legal documents through NetworkUnboundResource and records the user's acceptance of
 * them. Both acceptance paths go through send, which turns an unsuccessful ApiResponse into an
 * error.
 */
package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.reactivex.Completable
import java.io.IOException
import javax.inject.Inject

class TermsAndConditionsRepository @Inject constructor(
    private val service: TermsAndConditionsService,
    private val appExecutors: AppExecutors
) {

    fun load(): LiveData<Resource<List<TermsAndConditions>>> =
        object : NetworkUnboundResource<List<TermsAndConditions>>(appExecutors) {
            override fun createCall() = service.getAll()
        }.asLiveData()

    /**
     * Sends the ids of the given documents with accepted set to true; an empty list sends an empty
     * id list, not null.
     */
    fun accept(documents: List<TermsAndConditions>): Completable =
        send(TermsAndConditionsService.AcceptanceBody(true, documents.map { it.id }))

    /** Marks all current documents accepted (or not); blocks, so it runs off the main thread. */
    fun updateAllDocuments(accepted: Boolean) {
        send(TermsAndConditionsService.AcceptanceBody(accepted)).blockingAwait()
    }

    private fun send(body: TermsAndConditionsService.AcceptanceBody): Completable =
        service.accept(body).flatMapCompletable {
            // An unsuccessful response fails the Completable with an IOException that carries the
            // server's error message.
            if (it.isSuccessful) Completable.complete() else Completable.error(IOException(it.errorMessage))
        }
}
