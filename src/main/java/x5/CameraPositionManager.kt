package x5

import com.pelvirel.maplayr.CameraTarget
import com.pelvirel.maplayr.context.MapViewContext
import com.pelvirel.maplayr.model.state.CameraState
import com.pelvirel.maplayr.model.state.MapViewState
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.TypedMapLiveData

/**
 * Where the camera points at each instant: its target, reached at once or over an animation.
 * Without a target it follows the journey's next point, else the person, else the map's centre.
 */
class CameraPositionManager(private val density: Float) {
    val cameraTargetLiveData = TypedMapLiveData<CameraTarget?>(null)

    private var animationFrom: CameraState? = null
    private var animationStart = 0L
    private var lastSample: CameraState? = null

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

    fun sample(
        nanoTime: Long,
        mapViewContext: MapViewContext,
        userLocation: GeographicCoordinate?,
        microLocalizationTarget: GeographicCoordinate?
    ): CameraState {
        val center = mapViewContext.mapContext.source.center
        val target = when (val t = cameraTargetLiveData.value) {
            null -> CameraState(microLocalizationTarget ?: userLocation ?: center, DEFAULT_ZOOM, 0.0, density)
            is CameraTarget.CoordinateTarget -> CameraState(
                t.mapCoordinate ?: GeographicCoordinate(t.targetLatitude ?: center.latitude, t.targetLongitude ?: center.longitude),
                t.zoomLevel ?: DEFAULT_ZOOM, t.rotation, density
            )
            is CameraTarget.LocationTarget -> CameraState(
                mapViewContext.mapContext.coordinateOf(t.locationId) ?: GeographicCoordinate(t.targetLatitude ?: center.latitude, t.targetLongitude),
                DEFAULT_ZOOM, t.rotation ?: 0.0, density
            )
            is CameraTarget.CoordinateProvidersTarget -> CameraState(
                t.coordinates.map { it.geographicCoordinate }.takeIf { it.isNotEmpty() }
                    ?.let { c -> GeographicCoordinate(c.map { it.latitude }.average(), c.map { it.longitude }.average()) }
                    ?: GeographicCoordinate(t.targetLatitude ?: center.latitude, t.targetLongitude),
                DEFAULT_ZOOM, t.rotation ?: 0.0, density
            )
        }
        val from = animationFrom
        val progress = (nanoTime - animationStart).toDouble() / ANIMATION_NANOS
        val sample = if (from == null || progress >= 1.0) target else interpolate(from, target, progress.coerceAtLeast(0.0))
        lastSample = sample
        return sample
    }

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
    }
}
