package createsession

import io.parking.core.data.session.Session
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone

/** What the session being created is for, kept while the user goes off to set up a payment. */
class SessionTracker {
    private var zone: Zone? = null
    private var space: Session.Space? = null
    private var vehicle: Vehicle? = null
    private var enabled: Boolean? = null

    fun setZone(value: Zone?) { zone = value }
    fun setSpace(value: Session.Space?) { space = value }
    fun setVehicle(value: Vehicle?) { vehicle = value }
    fun setEnabled(value: Boolean?) { enabled = value }
    fun zone(): Zone? = zone
}
