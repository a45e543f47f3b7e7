/*
 * Displays the zones it is given, in the given order, as rows titled with the location type name
 * and the zone number. ZoneHolder is shared with SuggestionsWithHeaderAdapter. updateZones and
 * submitList both replace the list and redraw everything. locationServicesEnabled is read only
 * when a row is bound, and setting it triggers no redraw, so a change shows once rows are rebound.
 * Each tap emits the bound zone through itemClicks.
 */
package app.nearby

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.parkomaha.R
import io.parking.core.data.zone.Zone
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The zones found, nearest first: number and name, with the distance while location is on. A tap emits the zone. */
class ZonesAdapter(private val locationTypeName: String) : RecyclerView.Adapter<ZonesAdapter.ZoneHolder>() {
    private var zones: List<Zone> = emptyList()
    private val clicks = PublishSubject.create<Zone>()
    val itemClicks: Observable<Zone> = clicks
    /**
     * Only the subtitle reads this. A plain assignment does not notify the adapter.
     */
    var locationServicesEnabled = false

    class ZoneHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.nearbyItemTitle)
        val subtitle: TextView = view.findViewById(R.id.nearbyItemSubtitle)
    }

    fun updateZones(zones: List<Zone>) = submitList(zones)

    fun submitList(zones: List<Zone>?) {
        this.zones = zones.orEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ZoneHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_nearby_list_item, parent, false))

    override fun getItemCount() = zones.size

    override fun onBindViewHolder(holder: ZoneHolder, position: Int) {
        val zone = zones[position]
        // Only the first character of the type name is upper-cased. For example, "zone" and number
        // "101" give "Zone 101".
        holder.title.text = "${locationTypeName.replaceFirstChar { it.uppercase() }} ${zone.number}"
        // The distance is shown only when it is above 0 and is truncated, not rounded. For
        // example, 152.7 gives "name · 152 m", and 0 shows the name alone.
        holder.subtitle.text = if (locationServicesEnabled && zone.distance > 0f) "${zone.name} · ${zone.distance.toInt()} m" else zone.name
        holder.itemView.setOnClickListener { clicks.onNext(zone) }
    }
}
