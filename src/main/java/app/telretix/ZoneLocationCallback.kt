/*
 * Adapts a location result into a function object that passes the location, possibly null, and its
 * picker to ZoneSceneController.applyLocation.
 */
package app.telretix

import android.location.Location
import createsession.ParkingScreen
import io.parking.core.ui.widgets.picker.zone.ZonePicker

internal class ZoneLocationCallback(
    private val parkingFragment: ParkingScreen,
    private val zonePicker: ZonePicker?
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        ZoneSceneController.applyLocation(parkingFragment, location, zonePicker)
    }
}
