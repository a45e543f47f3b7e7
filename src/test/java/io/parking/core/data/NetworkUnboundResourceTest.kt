/*
 * Runs NetworkUnboundResource with a direct executor, so every step runs on the calling thread and
 * the LiveData holds its final Resource as soon as it is observed. load wraps a fixed Retrofit
 * Response in an ApiResponse, lets each test supply the save step, and records the error code of
 * every onFetchFailed call.
 */
package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.BasicErrorParser
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class NetworkUnboundResourceTest {
    /**
     * Runs each task at once on the caller's thread; it is passed as both executors of
     * AppExecutors.
     */
    private val direct = Executor { it.run() }
    private val failures = mutableListOf<Int>()

    private fun load(response: Response<String>, save: (String) -> Unit = {}): Resource<String>? {
        val resource = object : NetworkUnboundResource<String>(AppExecutors(direct, direct)) {
            override fun createCall(): LiveData<ApiResponse<String>> = MutableLiveData(ApiResponse(response, BasicErrorParser()))
            override fun saveCallResult(item: String) = save(item)
            override fun onFetchFailed(error: Resource.Error) { failures += error.errorCode }
        }.asLiveData()
        // The empty observer makes the LiveData active, and its value is read right after.
        resource.observeForever { }
        return resource.value
    }

    @Test
    fun publishesTheSavedBody() {
        val saved = mutableListOf<String>()
        val result = load(Response.success("zone"), { saved += it })!!
        assertEquals(Status.SUCCESS, result.status)
        assertEquals("zone", result.data)
        assertEquals(listOf("zone"), saved)
    }

    @Test
    fun saveFailureIsAnError500WithTheBody() {
        val result = load(Response.success("zone"), { throw IllegalStateException("disk full") })!!
        assertEquals(Status.ERROR, result.status)
        assertEquals("zone", result.data)
        assertEquals("disk full", result.message)
        // The thrown save error is reported to onFetchFailed as code 500, while the fetched body
        // stays in data.
        assertEquals(listOf(500), failures)
    }

    @Test
    fun errorResponseCarriesServerMessageAndCode() {
        val body = ResponseBody.create(MediaType.parse("application/json"), """{"message":"No such zone"}""")
        val result = load(Response.error(404, body))!!
        assertEquals(Status.ERROR, result.status)
        assertEquals("No such zone", result.message)
        assertEquals(404, result.error?.errorCode)
        assertEquals(listOf(404), failures)
    }
}
