/*
 * Lists the address suggestions for the typed text, reusing ZonesAdapter's row holder and
 * list-item layout. Each submitList replaces the whole list and redraws it. Taps are published on
 * a PublishSubject, which reaches only observers subscribed at that moment.
 */
package app.nearby

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.passportparking.mobile.parkomaha.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import results.Suggestion

/** The addresses suggested for the text typed. A tap emits the suggestion. */
class SuggestionAdapter : RecyclerView.Adapter<ZonesAdapter.ZoneHolder>() {
    private var suggestions: List<Suggestion> = emptyList()
    private val clicks = PublishSubject.create<Suggestion>()
    val itemClicks: Observable<Suggestion> = clicks

    fun submitList(suggestions: List<Suggestion>?) {
        // A null list clears the suggestions, the same as an empty one.
        this.suggestions = suggestions.orEmpty()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ZonesAdapter.ZoneHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_nearby_list_item, parent, false))

    override fun getItemCount() = suggestions.size

    override fun onBindViewHolder(holder: ZonesAdapter.ZoneHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.title.text = suggestion.name
        // "Omaha" and "Nebraska" give "Omaha, Nebraska", and a missing part leaves just the other.
        // A null address sets null text, which a TextView shows as empty.
        holder.subtitle.text = suggestion.address?.let { listOfNotNull(it.place, it.region).joinToString(", ") }
        holder.itemView.setOnClickListener { clicks.onNext(suggestion) }
    }
}
