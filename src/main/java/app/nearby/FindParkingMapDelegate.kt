package app.nearby

import com.mapbox.maps.QueriedFeature

/** Map taps on zones: a tapped zone pin selects that zone and opens its sheet. */
class FindParkingMapDelegate(private val findParkingViewModel: FindParkingViewModel) {
    fun onFeatureTapped(queried: QueriedFeature) {
        if (queried.source != ZONE_SOURCE_ID) return
        val feature = queried.feature
        // Cluster features have no zone id.
        val zoneId = feature.getNumberProperty("id")?.toLong() ?: return
        findParkingViewModel.setSelectedFeature(feature)
        findParkingViewModel.setSearchedZone(zoneId)
        findParkingViewModel.setZoneDetailsShown(true)
        findParkingViewModel.sendSheetEvent(FindParkingViewModel.SheetEvent.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
    }

    private companion object {
        const val ZONE_SOURCE_ID = "zones"
    }
}
