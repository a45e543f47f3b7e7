/*
 * Inflates the zone sheet and looks up its fifteen views with findViewById while the binding is
 * built. The lookups run in property order, right after the private constructor sets rootView.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.passportparking.mobile.parkomaha.R

/** Binding of view_zone_detail_sheet: the zone sheet over the map. */
class ZoneDetailBinding private constructor(private val rootView: View) : ViewBinding {
    val zoneDetailsBottomSheetContent: View = rootView.findViewById(R.id.zoneDetailsBottomSheetContent)
    val zoneDetailsHeader: View = rootView.findViewById(R.id.zoneDetailsHeader)
    val zoneNumber: TextView = rootView.findViewById(R.id.zoneNumber)
    val zoneName: TextView = rootView.findViewById(R.id.zoneName)
    val occupancyIcon: ImageView = rootView.findViewById(R.id.occupancyIcon)
    val zoneDistance: TextView = rootView.findViewById(R.id.zoneDistance)
    val zoneSpaces: TextView = rootView.findViewById(R.id.zoneSpaces)
    val closeButton: View = rootView.findViewById(R.id.closeButton)
    val openStatusLabel: View = rootView.findViewById(R.id.openStatusLabel)
    val openStatus: TextView = rootView.findViewById(R.id.openStatus)
    val directionsButton: View = rootView.findViewById(R.id.directionsButton)
    val startParkingButton: View = rootView.findViewById(R.id.startParkingButton)
    val startParkingProgress: View = rootView.findViewById(R.id.startParkingProgress)
    val aboutInfo: TextView = rootView.findViewById(R.id.aboutInfo)
    val legendList: RecyclerView = rootView.findViewById(R.id.legendList)

    /**
     * Returns whatever inflate produced, which may be the parent when it was attached.
     */
    override fun getRoot(): View = rootView

    companion object {
        /**
         * JvmStatic lets Java call ZoneDetailBinding.inflate directly. attachToParent goes
         * straight to LayoutInflater.inflate, which returns the parent instead of the sheet when
         * it attaches, so rootView and every lookup then use the parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ZoneDetailBinding(inflater.inflate(R.layout.view_zone_detail_sheet, parent, attachToParent))
    }
}
