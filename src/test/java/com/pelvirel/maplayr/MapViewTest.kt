/*
 * Robolectric tests of the map view as a whole. Each prepared frame must reflect the map, camera
 * moves, markers, journey, shapes, colour mode and building focus the view was given. Texture work
 * goes to the view while it is attached, and to the texture manager's shared lists once it is
 * removed. The camera and colour mode must survive a save and restore of view state. Drags on the
 * map move the camera without letting a parent scroll view scroll. JUnit builds a fresh view in a
 * fresh activity for each test.
 */
package com.pelvirel.maplayr

import O5.LocationMarker
import R5.Shape
import Y5.TileColorTicket
import android.app.Activity
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import b6.LocationId
import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.maplayr.model.map.Level
import com.pelvirel.maplayr.model.opengl.colortransformation.ColorTransformationMode
import com.pelvirel.maplayr.model.opengl.journey.Journey
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureManager
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureTicket
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import u5.MapSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val center = GeographicCoordinate(51.0, -1.0)
    private val gate = GeographicCoordinate(51.2, -1.2)
    private val level = Level("L1", "First floor")
    private val hotel = Building("hotel", "Hotel", listOf(level))
    /**
     * Setting the view as content attaches it; the second test relies on this, since it expects
     * prepareFrame to give null once the view is removed.
     */
    private val map = MapView(activity, null).also { activity.setContentView(it) }
    /**
     * One named location, gate, lets camera moves by location id resolve; hotel is the one
     * building focused later.
     */
    private val source = MapSource("resort", center, mapOf(LocationId("gate") to gate), listOf(hotel))

    /**
     * Both helpers throw if the view has no frame to give, as before setMap.
     */
    private fun frame() = map.prepareFrame()!!.frameContext
    private fun cameraCenter() = frame().mapTargetContext.cameraState.center

    @Test
    fun buildsEachFrameFromWhatTheViewWasGiven() {
        // With no map set there is nothing to draw, so no frame.
        assertNull(map.prepareFrame())
        map.setMap(source)
        assertEquals(center, cameraCenter())
        assertEquals("resort", frame().mapDataState.mapName)

        map.moveCameraToLocation(LocationId("gate"))
        assertEquals(gate, cameraCenter())
        // An id the map cannot place leaves the camera where the last frame put it.
        map.moveCameraToLocation(LocationId("ferris-wheel"))
        assertEquals(gate, cameraCenter())
        // An empty list gives no bounds to fit, so again the present centre is kept.
        map.moveCameraToCoordinates(emptyList())
        assertEquals(gate, cameraCenter())
        // The fit below divides the view's width and height by the points' spread, so the view
        // needs a size first.
        map.layout(0, 0, 640, 400)
        map.moveCameraToCoordinates(listOf(center, GeographicCoordinate(52.0, 0.0), GeographicCoordinate(51.1, -0.9)))
        val fitted = frame().mapTargetContext.cameraState
        // The centre is the middle of the bounds: latitudes 51.0 to 52.0 give 51.5, and longitudes
        // -1.0 to 0.0 give -0.5.
        assertEquals(GeographicCoordinate(51.5, -0.5), fitted.center)
        // The 1° latitude span, stretched by Mercator near 51.5°, fills 400 pixels of height
        // sooner than the 1° longitude span fills 640 of width, so height sets this zoom.
        assertEquals(8.444, fitted.zoom, 0.001)
        map.moveCameraToCoordinate(targetLatitude = 50.0, targetLongitude = 1.0, zoomLevel = 18.0, animate = true)
        // An animated move starts from the last frame, so a frame taken straight away has not
        // reached the target.
        assertNotEquals(GeographicCoordinate(50.0, 1.0), cameraCenter())
        // A second later is past the animation's end, so the frame shows the target's zoom
        // exactly.
        assertEquals(18.0, map.renderFrameAt(System.nanoTime() + 1_000_000_000)!!.mapTargetContext.cameraState.zoom, 0.0)
        map.moveCameraToLocation(LocationId("gate"))
        // A move to a location names no zoom, so the zoom reached above is kept.
        assertEquals(18.0, frame().mapTargetContext.cameraState.zoom, 0.0)

        map.addLocationMarker(LocationMarker(LocationId("gate"), gate, "Main gate"))
        assertEquals("Main gate", frame().locationMarkers.single().title)
        // A marker also asks for its own texture, keyed by its location id.
        assertTrue(map.prepareFrame()!!.textureTickets.contains(TextureTicket("marker/gate")))

        map.setJourney(Journey(listOf(gate, center)))
        // With a journey set, the frame's micro-localization target is the journey's first point;
        // clearing the journey removes it.
        assertEquals(gate, frame().microLocalizationTarget)
        map.clearJourney()
        assertNull(frame().microLocalizationTarget)

        map.shapes = listOf(Shape(listOf(center, gate), 0x5500FF00))
        assertEquals(map.shapes, frame().shapes)
        map.setColorTransformationMode(ColorTransformationMode.DARK)
        assertEquals(ColorTransformationMode.DARK, frame().mapDataState.colorTransformationMode)

        var focused: Building? = null
        map.addFocusedBuildingListener { focused = it }
        map.focusBuildingLevel(hotel, level)
        // Focus changes reach listeners through tasks posted to the main looper, so the looper
        // must run before focused is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(hotel, focused)
        assertEquals(level, map.currentDrawnMapViewFrameContext!!.buildingFocusAnimation!!.level)
        assertTrue(map.rootMapLayer.drawState!!.alphaSupplementingTickets.isNotEmpty())
        map.resetLevel()
        assertNull(frame().buildingFocusAnimation)
        // Drawn frames are kept as a current and a previous one, and the current one must be the
        // later of the two.
        assertEquals(map.currentDrawnMapViewFrameContext!!.nanoTime > map.previousDrawnMapViewFrameContext!!.nanoTime, true)
    }

    @Test
    fun routesTextureWorkToTheViewWhileAttachedAndToTheSharedQueuesWhileDetached() {
        map.setMap(source)
        val draw = map.prepareFrame()!!
        val ticket = TextureTicket("tile/extra")
        val tile = TileColorTicket("tile/extra", ColorTransformationMode.GRAYSCALE)
        map.addTextureTicket(ticket)
        map.queueTileColorTransformation(tile)
        map.queueForegroundDraw(draw)
        assertTrue(TextureManager.weakTextureTickets.none { it.get() == ticket })
        assertTrue(TextureManager.sharedForegroundDrawTasks.none { it === draw })

        (map.parent as android.view.ViewGroup).removeView(map)
        assertNull(map.prepareFrame())
        map.addTextureTicket(ticket)
        map.queueTextureTicketAsync(ticket)
        map.queueTileColorTransformation(tile)
        map.queueForegroundDraw(draw)
        // Two entries, because addTextureTicket and queueTextureTicketAsync each add their own
        // weak entry for the ticket.
        assertEquals(2, TextureManager.weakTextureTickets.count { it.get() == ticket })
        assertTrue(TextureManager.tileTransformationTickets.contains(tile))
        assertTrue(TextureManager.sharedForegroundDrawTasks.any { it === draw })
    }

    @Test
    fun savesAndRestoresTheCamera() {
        map.setMap(source)
        map.moveCameraToCoordinate(mapCoordinate = gate, zoomLevel = 17.0)
        map.setColorTransformationMode(ColorTransformationMode.HIGH_CONTRAST)
        val state = SparseArray<Parcelable>()
        // View state is saved and restored by view id, so the restored view takes the same id.
        map.id = 7
        map.saveHierarchyState(state)

        val restored = MapView(activity, null).also { it.id = 7; activity.setContentView(it) }
        // The map is set before restoring, and the restored camera then wins over the map's own
        // centre.
        restored.setMap(source)
        restored.restoreHierarchyState(state)
        val camera = restored.prepareFrame()!!.cameraState
        assertEquals(gate to 17.0, camera.center to camera.zoom)
        assertEquals(ColorTransformationMode.HIGH_CONTRAST, restored.prepareFrame()!!.frameContext.mapDataState.colorTransformationMode)
    }

    @Test
    fun keepsAParentScrollViewFromTakingTheMapsTouches() {
        val scroll = ScrollView(activity)
        (map.parent as ViewGroup).removeView(map)
        // A tall sibling below the map lets the scroll view scroll, so a zero scrollY after the
        // drag shows it took no touches.
        scroll.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(map, 640, 400); addView(View(activity), 640, 4000) })
        activity.setContentView(scroll)
        map.parentScrollView = scroll
        map.setMap(source)
        // Sends one touch per y at x 100: the first is a down, the last an up and the rest moves.
        // The main looper runs before each touch, so posted frame work keeps up.
        fun drag(vararg ys: Float) = ys.forEachIndexed { i, y ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == ys.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            shadowOf(Looper.getMainLooper()).idle()
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        fun camera() = map.currentDrawnMapViewFrameContext!!.mapTargetContext.cameraState.center

        // The finger moves 200 pixels up. The camera's centre moves to about latitude 50.9973,
        // while the longitude stays at -1.0 since x never changes.
        drag(300f, 250f, 100f, 100f)
        assertEquals(0, scroll.scrollY)
        assertEquals(GeographicCoordinate(50.9973, -1.0), camera().let { GeographicCoordinate(Math.round(it.latitude * 1e4) / 1e4, it.longitude) })
        // After the up event, the map no longer stops the scroll view from intercepting touches.
        assertEquals(false, shadowOf(scroll).disallowInterceptTouchEvent)

        var touches = 0
        // A layer over the map consumes every touch, so all three events reach it and the camera
        // stays where it was.
        map.addMapLayer(View(activity).apply { setOnTouchListener { _, _ -> touches++; true } })
        val dragged = camera()
        drag(300f, 250f, 250f)
        assertEquals(3 to dragged, touches to camera())

        val errors = mutableListOf<String>()
        // logError passes its message to whatever logger is installed on MapView.
        MapView.logger = f5.ErrorLogger { errors += it }
        MapView.logError("tile missing")
        assertEquals(listOf("tile missing"), errors)
    }
}
