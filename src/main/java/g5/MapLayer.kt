package g5

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.context.MapViewDrawContext

/**
 * Holds the views drawn over the map. Each reads the latest frame from drawState.
 */
class MapLayer(context: Context, val mapView: MapView) : FrameLayout(context) {
    var drawState: MapViewDrawContext? = null
        private set

    /** Told of each invalidation: the renderer then asks for a new frame. */
    var invalidationListener: (() -> Unit)? = null

    override fun invalidate() {
        super.invalidate()
        invalidationListener?.invoke()
    }

    fun clear() = removeAllViews()

    fun drawLayers(canvas: Canvas) {
        for (i in 0 until childCount) getChildAt(i).draw(canvas)
    }

    fun applyDrawState(drawContext: MapViewDrawContext) {
        drawState = drawContext
    }
}
