// Stand-in for the map's OpenGL renderer, which is not rebuilt here: a plain view that keeps the
// draws it is handed. Its draw orchestrator exists as soon as the surface does.
package X5

import android.content.Context
import android.view.View
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.context.MapViewDrawContext

class MapViewDrawOrchestrator {
    val pendingDraws = mutableListOf<MapViewDrawContext>()

    fun enqueueForegroundDraw(drawContext: MapViewDrawContext) = pendingDraws.add(drawContext)

    fun clearPendingDraws() = pendingDraws.clear()
}

class MapSurface(context: Context, val mapView: MapView) : View(context) {
    val mapViewDrawOrchestrator: MapViewDrawOrchestrator? = MapViewDrawOrchestrator()
}
