/*
 * Declares the REST endpoints for the user's vehicles, each answering with a Single of
 * ApiResponse. add and update send the same VehicleBody, and update names the vehicle in the path.
 */
package io.parking.core.data.vehicle

import io.parking.core.data.api.ApiResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface VehicleService {
    @GET("vehicles")
    fun getAll(): Single<ApiResponse<List<Vehicle>>>

    @POST("vehicles")
    fun add(@Body body: VehicleBody): Single<ApiResponse<Vehicle>>

    @PUT("vehicles/{id}")
    fun update(@Path("id") id: Long, @Body body: VehicleBody): Single<ApiResponse<Vehicle>>

    @DELETE("vehicles/{id}")
    fun delete(@Path("id") id: Long): Single<ApiResponse<Vehicle>>

    /**
     * licensePlateNumber is non-null, while nickname may be null.
     */
    data class VehicleBody(val nickname: String?, val licensePlateNumber: String, val jurisdiction: Vehicle.Jurisdiction)
}
