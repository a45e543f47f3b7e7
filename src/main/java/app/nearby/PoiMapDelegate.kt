package app.nearby

import com.mapbox.maps.QueriedFeature

/** Map taps on the static points of interest (charging stations): the point is selected and its sheet asked for. */
class PoiMapDelegate(private val findParkingViewModel: FindParkingViewModel) {
    fun onFeatureTapped(queried: QueriedFeature) {
        if (queried.source != POI_SOURCE_ID || queried.feature.hasProperty("point_count")) return
        findParkingViewModel.setSelectedFeature(queried.feature)
        findParkingViewModel.sendSheetEvent(FindParkingViewModel.SheetEvent.SHOW_POI_DETAILS_BOTTOM_SHEET)
    }

    private companion object {
        const val POI_SOURCE_ID = "staticPOIs"
    }
}
