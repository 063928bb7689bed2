// Stand-in for the map's OpenGL renderer, which is not rebuilt here: a plain view that draws
// nothing. While attached it asks its map view for a frame at the next screen frame after each
// invalidation of the map, and takes the draws its orchestrator holds. The orchestrator exists as
// soon as the surface does.
package X5

import android.content.Context
import android.view.Choreographer
import android.view.View
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.context.MapViewDrawContext

class MapViewDrawOrchestrator {
    val pendingDraws = mutableListOf<MapViewDrawContext>()

    fun enqueueForegroundDraw(drawContext: MapViewDrawContext) = pendingDraws.add(drawContext)

    fun clearPendingDraws() = pendingDraws.clear()
}

class MapSurface(context: Context, val mapView: MapView) : View(context), Choreographer.FrameCallback {
    val mapViewDrawOrchestrator: MapViewDrawOrchestrator? = MapViewDrawOrchestrator()
    private var frameRequested = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mapView.rootMapLayer.invalidationListener = ::requestFrame
        requestFrame()
    }

    override fun onDetachedFromWindow() {
        mapView.rootMapLayer.invalidationListener = null
        Choreographer.getInstance().removeFrameCallback(this)
        frameRequested = false
        super.onDetachedFromWindow()
    }

    private fun requestFrame() {
        if (!frameRequested) {
            frameRequested = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        frameRequested = false
        mapView.prepareFrame()
        mapViewDrawOrchestrator?.clearPendingDraws()
    }
}
