package f5

import android.graphics.PointF
import android.view.MotionEvent
import android.widget.ScrollView
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.context.MapContext
import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.maplayr.model.state.CameraState
import e5.TypedMapLiveData
import u5.MapSource

fun interface FocusedBuildingListener {
    fun onFocusedBuildingChanged(building: Building?)
}

fun interface ErrorLogger {
    fun logError(message: String)
}

/**
 * Loads the map a view is given.
 */
class MapContextManager {
    val mapContextLiveData = TypedMapLiveData<MapContext?>(null)

    /** The name of the map last loaded, or null after the map was cleared. */
    val downloadResultLiveData = TypedMapLiveData<String?>(null)

    val mapContext get() = mapContextLiveData.value

    fun setMap(map: MapSource?) {
        mapContextLiveData.value = map?.let { MapContext(it) }
        downloadResultLiveData.value = map?.name
    }
}

/**
 * Keeps a parent scroll view from taking a drag that starts on the map. A drag that no map layer
 * takes is the map's: the camera's centre follows it.
 */
class GestureHandler(private val mapView: MapView) {
    var parentScrollView: ScrollView? = null
    private var dragStart: PointF? = null
    private var dragCamera: CameraState? = null

    fun dispatchTouchEvent(motionEvent: MotionEvent, dispatch: (MotionEvent) -> Boolean): Boolean {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> parentScrollView?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parentScrollView?.requestDisallowInterceptTouchEvent(false)
        }
        val handled = dispatch(motionEvent)
        if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
            dragStart = if (handled) null else PointF(motionEvent.x, motionEvent.y)
            dragCamera = mapView.cameraPositionManager.lastSample
        }
        val start = dragStart ?: return handled
        val camera = dragCamera
        if (motionEvent.actionMasked == MotionEvent.ACTION_MOVE && camera != null) {
            mapView.moveCamera(mapView.cameraPositionManager.dragTarget(camera, motionEvent.x - start.x, motionEvent.y - start.y), false)
        }
        return true
    }
}
