/*
 * Wraps the inflated nearby-zones sheet content and looks up its header, list, loading view,
 * search bar, empty and failure states and search suggestion once, when the binding is built. The
 * nested holder classes group related views, but each receives the same root, so their lookups
 * search the whole tree. Callers get instances only through inflate.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.passportparking.mobile.parkomaha.R

/** Binding of view_nearby_zones_content: the nearby-zones sheet's search bar, list and states. */
class NearbyZonesBottomSheetContentBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Holds the search text field and the cancel control that sits beside it.
     */
    class SearchBar(root: View) {
        val searchZonesEditText: EditText = root.findViewById(R.id.searchZonesEditText)
        val cancelSearchButton: View = root.findViewById(R.id.cancelSearchButton)
    }

    /**
     * The no-results and failure views, with their texts and the retry button, are found together
     * so callers can switch between the empty and failure states through one object.
     */
    class StateLayout(root: View) {
        val failureEmptyState: ConstraintLayout = root.findViewById(R.id.failureEmptyState)
        val noResultsView: View = root.findViewById(R.id.noResultsView)
        val noResultsText: TextView = root.findViewById(R.id.noResultsText)
        val failureView: View = root.findViewById(R.id.failureView)
        val failureText: TextView = root.findViewById(R.id.failureText)
        val retryButton: Button = root.findViewById(R.id.retryButton)
    }

    class SearchSuggestion(root: View) {
        val searchSuggestionContainer: ConstraintLayout = root.findViewById(R.id.searchSuggestionContainer)
    }

    val header: View = rootView.findViewById(R.id.header)
    val nearbyZonesLabel: TextView = rootView.findViewById(R.id.nearbyZonesLabel)
    val loadingView: View = rootView.findViewById(R.id.loadingView)
    val recyclerNearbyZones: RecyclerView = rootView.findViewById(R.id.recyclerNearbyZones)
    /**
     * Each of the three holders is built from rootView itself, not from a sub-view, so an id that
     * is not unique in the layout resolves to the first match in the whole tree.
     */
    val searchBarLayout = SearchBar(rootView)
    val stateLayout = StateLayout(rootView)
    val searchSuggestionLayout = SearchSuggestion(rootView)

    override fun getRoot(): View = rootView

    /**
     * The parent and attachToParent are passed unchanged to LayoutInflater, and the binding wraps
     * whatever view it returns.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            NearbyZonesBottomSheetContentBinding(inflater.inflate(R.layout.view_nearby_zones_content, parent, attachToParent))
    }
}
