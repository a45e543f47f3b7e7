package multizone

import io.parking.core.data.zone.Zone

/** A zone offered in the several-zones dialog, and whether it is the one picked. */
class MultiZoneItem(private val zone: Zone, private var selected: Boolean) {
    fun zone(): Zone = zone
    fun isSelected(): Boolean = selected
    fun setSelected(selected: Boolean) { this.selected = selected }
}
