/*
 * Lists the map legend's pins, each row showing a pin's icon and the titles of its legend items.
 * The pins and a colour map keyed by pin name are set separately. Either setter redraws every row,
 * so they may be called in any order.
 */
package app.maplegend

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.parkomaha.R

/** The map legend: a row for each pin, with its icon (tinted when [setPinColors] names its colour) and title. */
class MapLegendPinsAdapter : RecyclerView.Adapter<MapLegendPinsAdapter.PinHolder>() {
    private var pins: List<ChargingStation> = emptyList()
    /**
     * Keyed by ChargingStation.name. A pin whose name is missing here is bound with no colour
     * filter call.
     */
    private var pinColors: Map<String, Int> = emptyMap()

    class PinHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.legendIcon)
        val label: TextView = view.findViewById(R.id.legendLabel)
    }

    fun setPins(pins: List<ChargingStation>) {
        this.pins = pins
        notifyDataSetChanged()
    }

    fun setPinColors(pinColors: Map<String, Int>) {
        this.pinColors = pinColors
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PinHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_map_legend_item, parent, false))

    override fun getItemCount() = pins.size

    override fun onBindViewHolder(holder: PinHolder, position: Int) {
        val pin = pins[position]
        holder.icon.setImageResource(pin.icon)
        pinColors[pin.name]?.let { holder.icon.setColorFilter(it) }
        // One title per line, e.g. items titled "Available" and "Full" give two lines. A pin with
        // no items gets an empty label.
        holder.label.text = pin.items.joinToString("\n") { it.title }
    }
}
