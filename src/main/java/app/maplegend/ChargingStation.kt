package app.maplegend

import androidx.annotation.DrawableRes
import app.legend.LegendItem

/** A map legend entry: a pin [icon] with its [items]; also a kind of charging station of the map's points. */
class ChargingStation(val items: List<LegendItem>, val name: String, @DrawableRes var icon: Int) {
    fun setIconRes(@DrawableRes iconRes: Int) {
        icon = iconRes
    }
}
