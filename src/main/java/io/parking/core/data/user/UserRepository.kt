/*
 * Keeps the signed-in user in step between the server and ParkingDb. save fetches the user as a
 * Single, runs the caller's tracker hook, stores the user and posts its id to userIdLiveData. load
 * does the same fetch through NetworkUnboundResource and stores the result in saveCallResult.
 * update and delete only call the server, and getPCITokenAsync stores the fetched token in
 * PCITokenRepository, turning HTTP and I/O failures into error Resources.
 */
package io.parking.core.data.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.auth.PCIToken
import io.parking.core.data.auth.PCITokenRepository
import io.parking.core.data.db.ParkingDb
import io.reactivex.Completable
import retrofit2.HttpException
import java.io.IOException
import javax.inject.Inject

/**
 * The signed-in user: loaded from the server and kept in [ParkingDb].
 */
class UserRepository @Inject constructor(
    private val userService: UserService,
    private val parkingDb: ParkingDb,
    private val pciTokenRepository: PCITokenRepository,
    private val appExecutors: AppExecutors
) {

    /** The stored user's id; it has no value before sign-in. */
    val userIdLiveData: LiveData<Long> = MutableLiveData<Long>().apply { parkingDb.user?.id?.let { postValue(it) } }

    /**
     * Loads the signed-in user, runs [updateTrackers] on it and stores it.
     */
    fun save(updateTrackers: User.() -> Unit): Completable =
        userService.fetchUser().flatMapCompletable { response ->
            val user = response.body ?: return@flatMapCompletable Completable.error(IOException(response.errorMessage))
            // The work runs inside fromAction, so nothing is stored until the returned Completable
            // is subscribed, and an exception thrown by updateTrackers skips the store and fails
            // the Completable.
            Completable.fromAction {
                user.updateTrackers()
                // The user is stored before its id is posted.
                parkingDb.user = user
                (userIdLiveData as MutableLiveData).postValue(user.id)
            }
        }

    fun load(): LiveData<Resource<User>> = object : NetworkUnboundResource<User>(appExecutors) {
        override fun createCall(): LiveData<ApiResponse<User>> = userService.getUser()

        // Stores the user here but, unlike save, does not post to userIdLiveData.
        override fun saveCallResult(item: User) {
            parkingDb.user = item
        }
    }.asLiveData()

    fun update(updates: UserService.UserUpdates): LiveData<Resource<UserService.UserUpdates>> =
        object : NetworkUnboundResource<UserService.UserUpdates>(appExecutors) {
            override fun createCall() = userService.update(updates)
        }.asLiveData()

    fun delete(): LiveData<Resource<Void>> = object : NetworkUnboundResource<Void>(appExecutors) {
        override fun createCall() = userService.delete()
    }.asLiveData()

    /** Fetches the PCI token that the card endpoints take and stores it as "pci_access_token". */
    suspend fun getPCITokenAsync(): Resource<PCIToken?> = try {
        val token = userService.getPCIToken()
        pciTokenRepository.save("pci_access_token", token)
        Resource.success(token)
    } catch (e: HttpException) {
        // An HTTP failure keeps the server's status code, for example 401.
        Resource.error(e.message(), null, Resource.Error(e.code()))
    } catch (e: IOException) {
        // An I/O failure has no status code, so it is reported with code 500.
        Resource.error(e.message, null, Resource.Error(500))
    }
}
