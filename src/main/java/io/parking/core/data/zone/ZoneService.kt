package io.parking.core.data.zone

import io.parking.core.data.api.ApiResponse
import io.parking.core.data.rate.Rate
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ZoneService {
    /** The zones within [radius] metres of the point, nearest first. */
    @GET("zones")
    fun getZonesNear(@Query("lat") lat: Double, @Query("lng") lng: Double, @Query("radius") radius: Int?): Single<ApiResponse<List<Zone>>>

    /** The zones with this number (several zones may share one); 404 when there is none. */
    @GET("zones")
    fun getZonesByNumber(@Query("number") number: String): Single<ApiResponse<List<Zone>>>

    @GET("zones/{id}")
    fun getZone(@Path("id") id: Long): Single<ApiResponse<Zone>>

    @GET("zones/{id}/rate")
    fun getRate(@Path("id") zoneId: Long): Single<ApiResponse<Rate>>
}
