// Stand-in for the Mapbox Maps SDK's com.mapbox.maps.MapboxMap (not served). It keeps the camera and the style and
// answers rendered-feature queries from the GeoJSON sources of the queried layers: the point features whose
// position, under a Web Mercator projection of the camera (bearing and pitch ignored), lies within a small distance
// of the queried screen point, nearest first, top layer first. Style loads, queries and idle events are posted to
// the main thread, as the real map answers them asynchronously.
package com.mapbox.maps

import android.os.Handler
import android.os.Looper
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

class MapboxMap internal constructor(
    private val sizeProvider: () -> Size,
    private val pixelRatio: Float,
    initialCamera: CameraOptions?
) {
    private val handler = Handler(Looper.getMainLooper())
    private var style: Style? = null
    private val styleCallbacks = ArrayList<Style.OnStyleLoaded>()
    private val idleListeners = ArrayList<() -> Unit>()
    private var idlePosted = false
    internal val clickListeners = ArrayList<OnMapClickListener>()
    internal val moveListeners = ArrayList<OnMoveListener>()

    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    init {
        initialCamera?.let { applyCamera(it) }
    }

    /** The loaded style, or null while none is loaded. */
    fun getStyle(): Style? = style

    fun getStyle(onStyleLoaded: Style.OnStyleLoaded) {
        style?.let { onStyleLoaded.onStyleLoaded(it) } ?: styleCallbacks.add(onStyleLoaded)
    }

    /** A new style replaces the current one, with none of its sources or layers. */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded? = null) {
        handler.post {
            val loaded = Style(styleUri)
            style = loaded
            onStyleLoaded?.onStyleLoaded(loaded)
            val waiting = styleCallbacks.toList()
            styleCallbacks.clear()
            waiting.forEach { it.onStyleLoaded(loaded) }
            postIdle()
        }
    }

    fun setCamera(cameraOptions: CameraOptions) {
        applyCamera(cameraOptions)
        postIdle()
    }

    fun addOnMapIdleListener(listener: () -> Unit) {
        idleListeners.add(listener)
    }

    fun getSize(): Size = sizeProvider()

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = pixelForCoordinate(coordinate, cameraState.center, cameraState.zoom)

    fun coordinateForPixel(pixel: ScreenCoordinate): Point = coordinateForPixel(pixel, cameraState.center, cameraState.zoom)

    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val center = camera.center ?: cameraState.center
        val zoom = camera.zoom ?: cameraState.zoom
        val size = getSize()
        return CoordinateBounds(
            southwest = coordinateForPixel(ScreenCoordinate(0.0, size.height.toDouble()), center, zoom),
            northeast = coordinateForPixel(ScreenCoordinate(size.width.toDouble(), 0.0), center, zoom)
        )
    }

    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: QueryFeaturesCallback
    ) {
        val at = geometry.screenCoordinate
        val layers = style?.layers.orEmpty().filter { options.layerIds == null || it.layerId in options.layerIds }
        // Only symbol layers whose source is a GeoJSON source are searched, top layer first,
        // whereas the SDK queries every rendered layer type.
        val found = layers.asReversed().filterIsInstance<SymbolLayer>().flatMap { layer ->
            val source = style?.sources?.get(layer.sourceId) as? GeoJsonSource ?: return@flatMap emptyList()
            source.features
                .mapNotNull { feature ->
                    val point = feature.geometry() as? Point ?: return@mapNotNull null
                    val pixel = pixelForCoordinate(point)
                    val distance = hypot(pixel.x - at.x, pixel.y - at.y)
                    // A feature hits when its point lies within 24 dp times the pixel ratio of the
                    // query point, so 48 px at ratio 2. The SDK instead hits symbols whose drawn
                    // icon or text covers the point.
                    if (distance <= QUERY_RADIUS_DP * pixelRatio) distance to feature else null
                }
                .sortedBy { it.first }
                .map { QueriedFeature(it.second, source.sourceId, null) }
        }
        handler.post { callback.run(Expected.value(found)) }
    }

    /** A tap on the map view: the click listeners are told in order until one handles it. */
    internal fun onClick(point: Point) {
        clickListeners.firstOrNull { it.onMapClick(point) }
    }

    private fun applyCamera(options: CameraOptions) {
        cameraState = CameraState(
            center = options.center ?: cameraState.center,
            zoom = options.zoom ?: cameraState.zoom,
            bearing = options.bearing ?: cameraState.bearing,
            pitch = options.pitch ?: cameraState.pitch
        )
    }

    private fun postIdle() {
        if (idlePosted) return
        idlePosted = true
        handler.post {
            idlePosted = false
            idleListeners.toList().forEach { it() }
        }
    }

    private fun worldSize(zoom: Double) = TILE_SIZE * 2.0.pow(zoom) * pixelRatio

    private fun pixelForCoordinate(point: Point, center: Point, zoom: Double): ScreenCoordinate {
        val size = getSize()
        val (x, y) = project(point, zoom)
        val (cx, cy) = project(center, zoom)
        return ScreenCoordinate(x - cx + size.width / 2.0, y - cy + size.height / 2.0)
    }

    private fun coordinateForPixel(pixel: ScreenCoordinate, center: Point, zoom: Double): Point {
        val size = getSize()
        val (cx, cy) = project(center, zoom)
        val world = worldSize(zoom)
        val x = cx + pixel.x - size.width / 2.0
        val y = cy + pixel.y - size.height / 2.0
        val longitude = x / world * 360.0 - 180.0
        val latitude = Math.toDegrees(2 * atan(exp((0.5 - y / world) * 2 * PI)) - PI / 2)
        return Point.fromLngLat(longitude, latitude)
    }

    private fun project(point: Point, zoom: Double): Pair<Double, Double> {
        val world = worldSize(zoom)
        val sinLat = sin(Math.toRadians(point.latitude())).coerceIn(-0.9999, 0.9999)
        val x = (point.longitude() + 180.0) / 360.0 * world
        val y = (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * world
        return x to y
    }

    private companion object {
        const val TILE_SIZE = 512.0
        const val QUERY_RADIUS_DP = 24f
    }
}
