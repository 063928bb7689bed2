/*
 * Holds one live MapDataState for a frame: the map name follows the view context as it changes,
 * and the colour mode is set directly or taken from saved state. Each change copies the current
 * value, so the other field is kept.
 */
package H5

import com.pelvirel.maplayr.context.MapContext
import com.pelvirel.maplayr.context.MapViewContext
import com.pelvirel.maplayr.model.opengl.colortransformation.ColorTransformationMode
import com.pelvirel.maplayr.model.state.MapViewState
import e5.TypedMapLiveData
import java.io.Serializable

/** The loaded map's name and how its colours are shown. */
data class MapDataState(val mapName: String?, val colorTransformationMode: ColorTransformationMode?) : Serializable

/**
 * The map data a frame shows, kept up with the loaded map.
 */
class MapDataStore(mapContextLiveData: TypedMapLiveData<MapContext?>, viewContextLiveData: TypedMapLiveData<MapViewContext?>) {
    /**
     * Starts from whatever map context is loaded at construction, with no colour mode.
     */
    val state = TypedMapLiveData(MapDataState(mapContextLiveData.value?.source?.name, null))

    val dataState get() = state.value

    init {
        viewContextLiveData.observeForever { state.value = state.value.copy(mapName = it?.mapContext?.source?.name) }
    }

    fun setColorTransformationMode(mode: ColorTransformationMode?) {
        state.value = state.value.copy(colorTransformationMode = mode)
    }

    fun restore(restoredState: MapViewState) {
        // Only the colour mode is restored; the name keeps following the view context.
        state.value = state.value.copy(colorTransformationMode = restoredState.mapDataState.colorTransformationMode)
    }
}
