/*
 * Wraps the inflated find-parking layout and looks up its toolbar, map container and details
 * container once, when the binding is built, so callers reach them as properties. The only way to
 * build one is inflate, which passes the parent and the attach flag straight to LayoutInflater.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.parkomaha.R

/** Binding of fragment_find_parking: the map tab's toolbar, map and sheet containers. */
class FragmentFindParkingBinding private constructor(private val rootView: View) : ViewBinding {
    /** The toolbar and its title. */
    class AppBar(root: View) {
        val toolbar: MaterialToolbar = root.findViewById(R.id.toolbar)
        val toolbarTitle: TextView = root.findViewById(R.id.toolbarTitle)
    }

    /**
     * AppBar is given the appBarLayout view rather than the root, so the toolbar and title ids are
     * searched only inside that subtree.
     */
    val appBarLayout = AppBar(rootView.findViewById(R.id.appBarLayout))
    val mapContainer: ViewGroup = rootView.findViewById(R.id.mapContainer)
    /**
     * Declared nullable, unlike the other lookups, so callers must check it before use when the
     * inflated layout has no view with this id.
     */
    val detailsContainer: View? = rootView.findViewById(R.id.detailsContainer)

    override fun getRoot(): View = rootView

    /**
     * Inflation happens before the constructor runs, so every lookup above sees the finished view
     * tree.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentFindParkingBinding(inflater.inflate(R.layout.fragment_find_parking, parent, attachToParent))
    }
}
