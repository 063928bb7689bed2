package S5

import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.context.MapViewFrameContext
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureTicket

/** One layer of a frame, with the textures it draws and those that fade it in. */
data class DrawLayer(val name: String, val textureTickets: List<TextureTicket>, val alphaSupplementingTickets: List<TextureTicket>)

/**
 * Builds a frame's layers: the map's tiles for the focused level (the ground without one) at the
 * camera's zoom, the markers, and the focused building fading in.
 */
class LevelController(private val mapView: MapView) {
    fun buildInitialLayers(frameContext: MapViewFrameContext): List<DrawLayer> {
        val camera = frameContext.mapTargetContext.cameraState
        val map = frameContext.mapDataState.mapName
        val focus = frameContext.buildingFocusAnimation
        val level = focus?.level?.id ?: "ground"
        val tiles = DrawLayer("tiles", listOf(TextureTicket("tile/$map/$level/${camera.zoom.toInt()}/${mapView.width}x${mapView.height}")), emptyList())
        val markers = DrawLayer("markers", frameContext.locationMarkers.map { TextureTicket("marker/${it.locationId.value}") }, emptyList())
        val building = focus?.let { DrawLayer("building", emptyList(), listOf(TextureTicket("alpha/${it.building.id}/${it.level.id}"))) }
        return listOfNotNull(tiles, markers, building)
    }
}
