/*
 * Shows a searchable list of jurisdictions for the country code in the controller's arguments. The
 * list is parsed from two comma-separated constant strings. Typing filters the full list by a
 * case-insensitive substring of each name. A tap publishes the jurisdiction on a PublishSubject,
 * which only reaches observers subscribed at that moment. The controller never closes itself on a
 * tap: the subscriber decides and calls dismiss.
 */
package app.jurisdictions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.JurisdictionSearchResultBinding
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.parkomaha.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The state or province picker: a searchable list of the country's jurisdictions. */
class JurisdictionSearchController(args: Bundle) : Controller(args) {

    /** A state or province; shown by its name. */
    data class Jurisdiction(val code: String, val name: String, val countryCode: String) {
        /**
         * Any code that turns a Jurisdiction into text shows its name rather than the data-class
         * form.
         */
        override fun toString() = name
    }

    /**
     * Never completed or errored here, so subscribers stay attached until they dispose.
     */
    private val selections = PublishSubject.create<Jurisdiction>()

    fun selectionObservable(): Observable<Jurisdiction> = selections

    fun dismiss() {
        router.popController(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.view_jurisdiction_search, container, false)
        // A null code gives both countries (51 US entries plus 13 Canadian, 64 in all). Any code
        // other than "US" or "CA" gives an empty list.
        val all = jurisdictions(args.getString(COUNTRY_CODE))
        val adapter = Adapter(all)
        view.findViewById<RecyclerView>(R.id.jurisdictionList).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Each change filters `all`, not the shown items, so deleting characters widens the list
        // again. Empty text matches every name.
        view.findViewById<android.widget.EditText>(R.id.jurisdictionSearch).doAfterTextChanged { text ->
            adapter.items = all.filter { it.name.contains(text.toString(), ignoreCase = true) }
        }
        return view
    }

    /**
     * Replacing `items` rebinds every row, so any list assigned shows in full at once.
     */
    private inner class Adapter(items: List<Jurisdiction>) : RecyclerView.Adapter<Adapter.Holder>() {
        var items = items
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        inner class Holder(val binding: JurisdictionSearchResultBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(JurisdictionSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.binding.textView.text = item.name
            // The listener captures this row's item, so a recycled holder emits the item it was
            // last bound to.
            holder.binding.root.setOnClickListener { selections.onNext(item) }
        }
    }

    companion object {
        /**
         * The argument key read back in onCreateView. The country code survives in the
         * controller's args Bundle.
         */
        private const val COUNTRY_CODE = "COUNTRY_CODE"

        fun newInstance(countryCode: String?) =
            JurisdictionSearchController(Bundle().apply { putString(COUNTRY_CODE, countryCode) })

        /**
         * Each entry is "CODE Name", split at the first space: "DC District of Columbia" becomes
         * code "DC" and name "District of Columbia". A code with a space in it would break this
         * parsing.
         */
        private val US = ("AL Alabama,AK Alaska,AZ Arizona,AR Arkansas,CA California,CO Colorado,CT Connecticut," +
            "DE Delaware,DC District of Columbia,FL Florida,GA Georgia,HI Hawaii,ID Idaho,IL Illinois,IN Indiana,IA Iowa," +
            "KS Kansas,KY Kentucky,LA Louisiana,ME Maine,MD Maryland,MA Massachusetts,MI Michigan,MN Minnesota," +
            "MS Mississippi,MO Missouri,MT Montana,NE Nebraska,NV Nevada,NH New Hampshire,NJ New Jersey,NM New Mexico," +
            "NY New York,NC North Carolina,ND North Dakota,OH Ohio,OK Oklahoma,OR Oregon,PA Pennsylvania,RI Rhode Island," +
            "SC South Carolina,SD South Dakota,TN Tennessee,TX Texas,UT Utah,VT Vermont,VA Virginia,WA Washington," +
            "WV West Virginia,WI Wisconsin,WY Wyoming")
        private val CA = ("AB Alberta,BC British Columbia,MB Manitoba,NB New Brunswick,NL Newfoundland and Labrador," +
            "NS Nova Scotia,NT Northwest Territories,NU Nunavut,ON Ontario,PE Prince Edward Island,QC Quebec," +
            "SK Saskatchewan,YT Yukon")

        /** The jurisdictions of [countryCode] ("US" or "CA"); both countries' when none is given. */
        fun jurisdictions(countryCode: String?): List<Jurisdiction> =
            listOf("US" to US, "CA" to CA).filter { countryCode == null || it.first == countryCode }.flatMap { (country, list) ->
                list.split(",").map { Jurisdiction(it.substringBefore(" "), it.substringAfter(" "), country) }
            }
    }
}
