// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.RenderedQueryGeometry (not served): a screen point only.
package com.mapbox.maps

class RenderedQueryGeometry(val screenCoordinate: ScreenCoordinate)
