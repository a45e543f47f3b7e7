/*
 * A Gson record of ParkingData whose two counts are nullable in storage. isValid requires both
 * counts, and createData's non-null assertions throw without them, so isValid must be checked
 * first. fromParking maps null to null.
 */
package app.records

import com.google.gson.annotations.SerializedName
import result.ParkingData

internal data class ParkingDAO(
    @SerializedName("totalCapacity") private val totalCapacity: Int? = null,
    @SerializedName("reservedForDisabilities") private val reservedForDisabilities: Int? = null
) : DataRecord<ParkingData> {

    override fun createData() = ParkingData(totalCapacity = totalCapacity!!, reservedForDisabilities = reservedForDisabilities!!)

    override fun isValid() = totalCapacity != null && reservedForDisabilities != null

    companion object {
        fun fromParking(parking: ParkingData?): ParkingDAO? = parking?.let {
            ParkingDAO(totalCapacity = it.totalCapacity, reservedForDisabilities = it.reservedForDisabilities)
        }
    }
}
