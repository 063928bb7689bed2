package x5

import android.view.View
import com.pelvirel.maplayr.CameraTarget
import com.pelvirel.maplayr.context.MapViewContext
import com.pelvirel.maplayr.model.state.CameraState
import com.pelvirel.maplayr.model.state.MapViewState
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.TypedMapLiveData
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Where the camera points at each instant: its target, reached at once or over an animation.
 * Without a target it follows the journey's next point, else the person, else the map's centre.
 * A move keeps the camera's present zoom and rotation where it names none, and its present centre
 * where it has no coordinate of its own to go to.
 */
class CameraPositionManager(private val density: Float) {
    val cameraTargetLiveData = TypedMapLiveData<CameraTarget?>(null)

    private var animationFrom: CameraState? = null
    private var animationStart = 0L
    /** The camera of the last frame; null before the first. */
    var lastSample: CameraState? = null
        private set

    fun moveCamera(cameraTarget: CameraTarget, animate: Boolean) {
        animationFrom = if (animate) lastSample else null
        animationStart = System.nanoTime()
        cameraTargetLiveData.value = cameraTarget
    }

    fun restore(state: MapViewState) {
        val camera = state.cameraState
        animationFrom = null
        cameraTargetLiveData.value = CameraTarget.CoordinateTarget(camera.center, null, null, camera.rotation, camera.zoom)
    }

    /** The camera a drag began from, moved by the drag's dx, dy pixels at its zoom. */
    fun dragTarget(camera: CameraState, dx: Float, dy: Float): CameraTarget {
        val world = worldSize(camera.zoom)
        val center = unproject(x(camera.center.longitude) - dx / world, y(camera.center.latitude) - dy / world)
        return CameraTarget.CoordinateTarget(center, null, null, camera.rotation, camera.zoom)
    }

    fun sample(
        nanoTime: Long,
        mapViewContext: MapViewContext,
        userLocation: GeographicCoordinate?,
        microLocalizationTarget: GeographicCoordinate?
    ): CameraState {
        val center = mapViewContext.mapContext.source.center
        val follow = CameraState(microLocalizationTarget ?: userLocation ?: center, DEFAULT_ZOOM, 0.0, density)
        val present = animationFrom ?: lastSample ?: follow
        val target = when (val t = cameraTargetLiveData.value) {
            null -> follow
            is CameraTarget.CoordinateTarget -> CameraState(
                t.mapCoordinate ?: GeographicCoordinate(t.targetLatitude ?: center.latitude, t.targetLongitude ?: center.longitude),
                t.zoomLevel ?: present.zoom, t.rotation, density
            )
            is CameraTarget.LocationTarget -> CameraState(
                mapViewContext.mapContext.coordinateOf(t.locationId) ?: own(t.targetLatitude, t.targetLongitude) ?: present.center,
                present.zoom, t.rotation ?: present.rotation, density
            )
            is CameraTarget.CoordinateProvidersTarget -> {
                val points = t.coordinates.map { it.geographicCoordinate }
                val bounds = points.takeIf { it.isNotEmpty() }?.let {
                    GeographicCoordinate((it.minOf { p -> p.latitude } + it.maxOf { p -> p.latitude }) / 2,
                        (it.minOf { p -> p.longitude } + it.maxOf { p -> p.longitude }) / 2)
                }
                CameraState(
                    bounds ?: own(t.targetLatitude, t.targetLongitude) ?: present.center,
                    bounds?.let { fitZoom(points, it, mapViewContext.mapView) }?.takeIf { it.isFinite() } ?: present.zoom,
                    t.rotation ?: present.rotation, density
                )
            }
        }
        val from = animationFrom
        val progress = (nanoTime - animationStart).toDouble() / ANIMATION_NANOS
        val sample = if (from == null || progress >= 1.0) target else interpolate(from, target, progress.coerceAtLeast(0.0))
        lastSample = sample
        return sample
    }

    private fun own(latitude: Double?, longitude: Double) = latitude?.let { GeographicCoordinate(it, longitude) }

    /** The zoom at which every point, around the middle, fits in the view; infinite for a single point. */
    private fun fitZoom(points: List<GeographicCoordinate>, middle: GeographicCoordinate, view: View): Double {
        val width = 2 * points.maxOf { abs(x(it.longitude) - x(middle.longitude)) }
        val height = 2 * points.maxOf { abs(y(it.latitude) - y(middle.latitude)) }
        return log2(minOf(view.width / width, view.height / height) / worldSize(0.0))
    }

    /** Web Mercator: the world's width in pixels at a zoom, and a coordinate's place in it from 0 to 1. */
    private fun worldSize(zoom: Double) = TILE_DP * density * 2.0.pow(zoom)

    private fun x(longitude: Double) = (longitude + 180) / 360

    private fun y(latitude: Double) = (1 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2

    private fun unproject(x: Double, y: Double) = GeographicCoordinate(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)

    private fun interpolate(from: CameraState, to: CameraState, f: Double) = CameraState(
        GeographicCoordinate(
            from.center.latitude + (to.center.latitude - from.center.latitude) * f,
            from.center.longitude + (to.center.longitude - from.center.longitude) * f
        ),
        from.zoom + (to.zoom - from.zoom) * f,
        from.rotation + (to.rotation - from.rotation) * f,
        density
    )

    private companion object {
        const val DEFAULT_ZOOM = 16.0
        const val ANIMATION_NANOS = 300_000_000L
        const val TILE_DP = 256.0
    }
}
