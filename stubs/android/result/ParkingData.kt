// Stand-in for the Mapbox Search SDK's ParkingData (not served).
package result

data class ParkingData(val totalCapacity: Int, val reservedForDisabilities: Int)
