/*
 * Hosts the nearby-zones list in a bottom sheet. It mirrors the view model's sheet state onto the
 * BottomSheetBehavior. It starts half-expanded, hideable and not sized to its content. Once its
 * observers are attached, it announces through a sheet event that the container view has loaded.
 */
package app.nearby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.passportparking.mobile.parkomaha.R
import di.Injector
import javax.inject.Inject

/**
 * The bottom sheet over the map that holds the nearby-zones list and search, with the map's
 * "search here" button and my-location button. It follows the sheet state of the view model.
 */
class NearbyZonesSheetFragment : Fragment() {
    @Inject
    lateinit var findParkingViewModel: FindParkingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injects before super.onCreate, so the view model field is set before anything the super
        // call triggers.
        Injector.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_nearby_zones_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a restore, the child fragment already exists. Replacing it would discard its
        // state.
        if (childFragmentManager.findFragmentById(R.id.nearbyZonesContent) == null) {
            // commitNow adds the child synchronously, so it is in place before the sheet state
            // below is applied.
            childFragmentManager.beginTransaction().replace(R.id.nearbyZonesContent, NearbyZonesFragment()).commitNow()
        }
        val behavior = BottomSheetBehavior.from(view.findViewById<View>(R.id.nearbyZonesSheet))
        behavior.isHideable = true
        behavior.isFitToContents = false
        // Set on every view creation, so a recreated view starts half-expanded whatever the last
        // state was.
        behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        // A null state is ignored. Writing only a changed value keeps an equal state from being
        // applied to the behavior again.
        findParkingViewModel.bottomSheetState.observe(viewLifecycleOwner) { state ->
            if (state != null && state != behavior.state) behavior.state = state
        }
        // Only true hides the sheet. False leaves the state alone, and showing again goes through
        // bottomSheetState.
        findParkingViewModel.sheetHidden.observe(viewLifecycleOwner) { hidden ->
            if (hidden == true) behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        // Sent after both observers are registered, so state changes made in response to the event
        // reach the behavior.
        findParkingViewModel.setSheetEvent(FindParkingViewModel.SheetEvent.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED)
    }
}
