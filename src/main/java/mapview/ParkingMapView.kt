package mapview

import android.content.Context
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView

/** The find-parking map. */
class ParkingMapView(context: Context, mapInitOptions: MapInitOptions) : MapView(context, mapInitOptions)
