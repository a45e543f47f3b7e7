/*
 * Shows a list of places under a single header row, reusing ZonesAdapter's row holder and layout
 * for both kinds of row. submitList replaces the whole list, turning null into an empty list, and
 * redraws every row. getItemCount adds the header only when there is at least one place, so an
 * empty list shows nothing at all. Taps on place rows are pushed into a subject that is exposed as
 * itemClicks. The header row never emits anything.
 */
package app.nearby

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.parkomaha.R
import history.Place
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The recent searches under a [header] row (no rows at all while there are none). A tap emits the place. */
class SuggestionsWithHeaderAdapter(private val header: String) : RecyclerView.Adapter<ZonesAdapter.ZoneHolder>() {
    private var places: List<Place> = emptyList()
    private val clicks = PublishSubject.create<Place>()
    val itemClicks: Observable<Place> = clicks

    fun submitList(places: List<Place>?) {
        this.places = places.orEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ZonesAdapter.ZoneHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_nearby_list_item, parent, false))

    /**
     * With 3 places the count is 4: position 0 is the header, and positions 1 to 3 map to
     * places[0] to places[2] through the offset in onBindViewHolder.
     */
    override fun getItemCount() = if (places.isEmpty()) 0 else places.size + 1

    override fun onBindViewHolder(holder: ZonesAdapter.ZoneHolder, position: Int) {
        if (position == 0) {
            holder.title.text = header
            holder.subtitle.text = ""
            // Holders are recycled, so a holder that once showed a place would keep emitting that
            // place when reused for the header unless its listener is cleared.
            holder.itemView.setOnClickListener(null)
            return
        }
        val place = places[position - 1]
        holder.title.text = place.name
        // Without an address the subtitle is null. Otherwise the non-null parts are joined, so a
        // place and a region give "place, region", and a missing region leaves only the place.
        holder.subtitle.text = place.address?.let { listOfNotNull(it.place, it.region).joinToString(", ") }
        holder.itemView.setOnClickListener { clicks.onNext(place) }
    }
}
