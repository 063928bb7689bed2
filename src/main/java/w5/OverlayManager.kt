/*
 * Acts as the map view's deferred task runner: each posted task runs later on the main thread, and
 * the frame it returns decides the focused building. The focused building's id is kept in
 * overlayState, which restore can replace from saved view state. Listeners hear only of changes to
 * that id, and get the new building or null.
 */
package w5

import android.os.Handler
import android.os.Looper
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.model.state.MapViewState
import com.pelvirel.maplayr.model.state.OverlayState
import f5.FocusedBuildingListener

/**
 * Builds each prepared frame again after the draw, and tells its listeners when the focused
 * building changes.
 */
class OverlayManager : MapView.DeferredTaskRunner {
    private val listeners = mutableListOf<FocusedBuildingListener>()
    var overlayState = OverlayState(null)
        private set

    fun addFocusedBuildingListener(listener: FocusedBuildingListener) {
        listeners.add(listener)
    }

    fun restore(state: MapViewState) {
        overlayState = state.overlayState
    }

    override fun post(task: () -> com.pelvirel.maplayr.context.MapViewFrameContext?) {
        Handler(Looper.getMainLooper()).post {
            val frame = task() ?: return@post
            val building = frame.buildingFocusAnimation?.building
            // A frame with no focus animation counts as no building, so losing focus also
            // notifies.
            if (building?.id != overlayState.focusedBuildingId) {
                overlayState = OverlayState(building?.id)
                listeners.forEach { it.onFocusedBuildingChanged(building) }
            }
        }
    }
}
