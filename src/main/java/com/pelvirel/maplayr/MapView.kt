/*
 * MapView stacks a MapSurface under a MapLayer and ties stores for shapes, markers, journeys,
 * building levels, camera and data state into a single per-frame snapshot. Setters and camera
 * moves change a store and call invalidateMap, which invalidates rootMapLayer. prepareFrame then
 * samples every store at one nanoTime into a MapViewFrameContext, wraps it in a draw context,
 * stages that context's texture tickets and hands the draw state to rootMapLayer. Texture,
 * tile-color and foreground-draw work goes to this view's TextureManager while attached to a
 * window, and to the companion-level TextureManager queues otherwise. Camera, level, overlay and
 * data state are saved to and restored from a Bundle.
 */
package com.pelvirel.maplayr

import H5.MapDataStore
import N5.LocationDataSource
import O5.LocationMarker
import O5.LocationMarkerStore
import P5.JourneyOverlay
import R5.Shape
import R5.ShapeStore
import S5.LevelController
import X5.MapSurface
import Y5.TileColorTicket
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.pelvirel.maplayr.context.MapContext
import com.pelvirel.maplayr.context.MapTargetContext
import com.pelvirel.maplayr.context.MapViewContext
import com.pelvirel.maplayr.context.MapViewDrawContext
import com.pelvirel.maplayr.context.MapViewFrameContext
import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.maplayr.model.map.Level
import com.pelvirel.maplayr.model.opengl.colortransformation.ColorTransformationMode
import com.pelvirel.maplayr.model.opengl.journey.Journey
import com.pelvirel.maplayr.model.opengl.level.BuildingLevelStore
import com.pelvirel.maplayr.model.state.MapViewState
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureManager
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureRegistry
import com.pelvirel.maplayr.openGLLayer.texturemanagement.TextureTicket
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.LiveDataTransforms
import e5.MapContextHolder
import e5.MapLiveData
import e5.MapViewHost
import e5.Observation
import e5.ObservationHandle
import e5.ObservationRegistry
import e5.PairFactory
import f5.ErrorLogger
import f5.FocusedBuildingListener
import f5.GestureHandler
import f5.MapContextManager
import g5.MapLayer
import u5.MapSource
import b6.LocationId
import w5.OverlayManager
import x5.CameraPositionManager

/**
 * The view acts as a MapViewHost, so other map components can register observations through it.
 */
class MapView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), MapViewHost {

    /**
     * rootMapLayer is added after mapSurface, so FrameLayout draws it above the surface.
     * invalidateMap and postRedraw invalidate only this layer.
     */
    internal val rootMapLayer: MapLayer
    private val mapSurface: MapSurface

    private val observationRegistry: ObservationRegistry = ObservationRegistry()

    /**
     * Property initializers and init blocks run in declaration order, so this repository exists
     * before init runs. The mapContextLiveData getter and locationSource both depend on that.
     */
    private val mapStateRepository: MapContextManager = MapContextManager().apply {
        // A newly loaded map context invalidates the cached textures
        mapContextLiveData.observe(this@MapView) { mapContext: MapContext? ->
            if (mapContext != null) {
                // A null context skips both the registry reset and the redraw. Clearing the map
                // therefore leaves TextureRegistry as it was.
                TextureRegistry.onContextChanged()
                invalidateMap()
            }
        }
    }

    /**
     * Starts with no context. It receives a new MapViewContext on every context emission and again
     * after each size change.
     */
    private val contextCoordinator: MapContextHolder = MapContextHolder(null)

    /**
     * prepareFrame posts one render task to each runner here. The init block registers only
     * overlayManager.
     */
    private val deferredTaskRunners = mutableListOf<DeferredTaskRunner>()

    private val pendingDrawTasks = mutableListOf<MapViewDrawContext>()

    /**
     * Pixels per dp, computed once at construction. On a screen with three pixels per dp this
     * holds 3.0f, and it is passed to CameraPositionManager.
     */
    private val displayDensity: Float

    private val overlayManager: OverlayManager

    private val levelController: LevelController

    private val buildingLevelStore: BuildingLevelStore

    private val shapeStore: ShapeStore

    private val locationMarkerStore: LocationMarkerStore

    private val journeyOverlay: JourneyOverlay

    private val locationSource: LocationDataSource

    private val touchCoordinator: GestureHandler

    private val textureCaches: TextureManager

    internal val cameraPositionManager: CameraPositionManager

    private val dataStateRepository: MapDataStore

    /**
     * Both stay null until the first prepareFrame call that gets a map context. After that, each
     * such call moves current into previous, so the two always hold the two most recent frames.
     */
    internal var currentDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set
    internal var previousDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set

    /**
     * Changing the insets only triggers a redraw. The new Rect is read later, when a frame is
     * drawn.
     */
    var safeAreaInsets: Rect = Rect(0,0,0,0)
        set(value) {
            field = value
            invalidateMap()
        }

    /**
     * Each read returns the store's current list, and each write triggers a redraw.
     */
    var shapes: List<Shape>
        get() = shapeStore.getShapes()
        set(value) {
            shapeStore.setShapes(value)
            invalidateMap()
        }

    /**
     * The value is kept only by the gesture handler, and setting it does not redraw.
     */
    var parentScrollView: ScrollView?
        get() = touchCoordinator.parentScrollView
        set(value) {
            touchCoordinator.parentScrollView = value
        }

    val cameraTargetLiveData: MapLiveData

    init {
        mapSurface = MapSurface(context, this).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(mapSurface)

        rootMapLayer = MapLayer(context, this).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }

        addView(rootMapLayer)

        // applyDimension converts 1 dp to pixels, which gives the density factor.
        displayDensity = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            context.resources.displayMetrics
        )

        overlayManager = OverlayManager()
        buildingLevelStore = BuildingLevelStore()
        levelController = LevelController(this)
        shapeStore = ShapeStore()
        locationMarkerStore = LocationMarkerStore()
        journeyOverlay = JourneyOverlay()

        // Marker locations and journey locations are merged into a single list, marker entries
        // first. The mapContextLiveData getter used here reads mapStateRepository, which is
        // already initialized.
        locationSource = LocationDataSource(
            mapContextLiveData,
            LiveDataTransforms.map(
                PairFactory.combine(locationMarkerStore.locations, journeyOverlay.locations)
            ) { pair -> pair.first + pair.second })

        touchCoordinator = GestureHandler(this)
        cameraPositionManager = CameraPositionManager(density = displayDensity)

        // The store gets the raw context stream and a derived stream. The derived stream wraps
        // each non-null context in a MapViewContext for this view and maps null to null.
        dataStateRepository = MapDataStore(
            mapStateRepository.mapContextLiveData,
            LiveDataTransforms.map(mapStateRepository.mapContextLiveData) { mapContext: MapContext? ->
                mapContext?.let { MapViewContext(mapContext = it, mapView = this@MapView) }
            }
        )

        textureCaches = TextureManager()

        // A null context clears the coordinator's context. Any other context replaces it with a
        // newly built MapViewContext.
        mapStateRepository.mapContextLiveData.observe(this) { mapContext: MapContext? ->
            contextCoordinator.setContext(mapContext?.let { MapViewContext(mapContext = it, mapView = this@MapView) })
        }

        deferredTaskRunners.add(overlayManager)

        // Each of these four streams causes a redraw whenever it emits.
        dataStateRepository.state.observe(this) { invalidateMap() }
        locationSource.locations.observe(this) { invalidateMap() }
        locationMarkerStore.locationMarkers.observe(this) { invalidateMap() }
        journeyOverlay.journeys.observe(this) { invalidateMap() }

        cameraTargetLiveData = cameraPositionManager.cameraTargetLiveData
    }

    val mapContextLiveData: MapLiveData
        get() = mapStateRepository.mapContextLiveData

    val downloadResultLiveData: MapLiveData
        get() = mapStateRepository.downloadResultLiveData

    private val mapContext: MapContext?
        get() = mapStateRepository.mapContext

    /**
     * A new MapViewContext is built on every access. renderFrameAt reads this property once into a
     * local, so the whole frame uses one instance.
     */
    private val mapViewContext: MapViewContext?
        get() = mapContext?.let { MapViewContext(mapContext = it, mapView = this@MapView) }

    /**
     * Returns null when no map is loaded. The user location is sampled first because both the
     * journey target and the camera sample depend on it. Every store is then read at the same
     * nanoTime, so animations inside one frame stay consistent.
     */
    fun renderFrameAt(nanoTime: Long = System.nanoTime()): MapViewFrameContext? {
        val mapViewContext = mapViewContext ?: return null
        val userLocation = locationSource.sampleAt(nanoTime)
        val microLocalizationTarget = journeyOverlay.resolveTarget(mapViewContext, userLocation)

        val mapTargetContext = MapTargetContext(
            mapViewContext,
            cameraPositionManager.sample(
                nanoTime = nanoTime,
                mapViewContext = mapViewContext,
                userLocation = userLocation,
                microLocalizationTarget = microLocalizationTarget
            )
        )

        return MapViewFrameContext(
            nanoTime = nanoTime,
            mapTargetContext = mapTargetContext,
            buildingFocusAnimation = buildingLevelStore.snapshotAt(nanoTime),
            shapes = shapeStore.getShapes(),
            locationMarkers = locationMarkerStore.snapshotForFrame(userLocation),
            mapDataState = dataStateRepository.state.value,
            userLocation = userLocation,
            microLocalizationTarget = microLocalizationTarget
        )
    }

    /**
     * Adds the initial layers from levelController to a frame snapshot. Returns null whenever
     * renderFrameAt does.
     */
    private fun buildDrawContext(nanoTime: Long): MapViewDrawContext? {
        val frameContext = renderFrameAt(nanoTime) ?: return null
        return MapViewDrawContext(
            frameContext = frameContext,
            layers = levelController.buildInitialLayers(frameContext)
        )
    }

    fun addFocusedBuildingListener(focusedBuildingListener: FocusedBuildingListener) {
        overlayManager.addFocusedBuildingListener(focusedBuildingListener)
    }

    fun setMap(map: MapSource?) {
        // The result arrives through mapContextLiveData. Its observers reset textures and push the
        // new context to contextCoordinator.
        mapStateRepository.setMap(map)
    }

    fun setJourney(journey: Journey) {
        journeyOverlay.setJourney(journey)
    }

    fun addLocationMarker(locationMarker: LocationMarker) {
        locationMarkerStore.addLocationMarker(locationMarker)
    }

    fun addMapLayer(mapLayer: View) {
        rootMapLayer.addView(mapLayer)
    }

    fun resetLevel() {
        buildingLevelStore.reset()
        invalidateMap()
    }

    /**
     * Observations are kept in this view's own registry.
     */
    override fun observe(observation: Observation): ObservationHandle {
        return observationRegistry.observe(observation)
    }

    fun clearLayers() {
        rootMapLayer.clear()
    }

    fun drawMapLayers(canvas: Canvas) {
        rootMapLayer.drawLayers(canvas)
    }

    /**
     * If the surface has no draw orchestrator yet, the context goes to the companion-level
     * foreground queue through addForegroundDraw.
     */
    fun drawMapViewForeground(mapViewForegroundDrawContext: MapViewDrawContext) {
        val orchestrator = mapSurface.mapViewDrawOrchestrator
        if (orchestrator != null) {
            orchestrator.enqueueForegroundDraw(mapViewForegroundDrawContext)
        } else {
            addForegroundDraw(mapViewForegroundDrawContext)
        }
    }

    /**
     * While detached, the task goes to the companion-level TextureManager queue instead of this
     * view's cache.
     */
    fun queueForegroundDraw(mapViewForegroundDrawContext: MapViewDrawContext) {
        if (isAttachedToWindow) {
            textureCaches.enqueueForegroundDrawTask(mapViewForegroundDrawContext)
        } else {
            TextureManager.enqueueForegroundDrawTask(mapViewForegroundDrawContext)
        }
    }

    /**
     * Builds the next frame. While detached it only clears staged textures and returns null.
     * Otherwise it posts deferred renders, builds the draw context, restages textures, rotates the
     * frame history and applies the draw state to rootMapLayer.
     */
    fun prepareFrame(): MapViewDrawContext? {
        if (!isAttachedToWindow) {
            textureCaches.clearStagingQueues()
            return null
        }

        val nanoTime = System.nanoTime()
        // Every deferred task captures the same nanoTime, so it renders the same instant as this
        // frame, whenever the runner executes it.
        deferredTaskRunners.forEach { runner ->
            runner.post(
                task = {
                    renderFrameAt(nanoTime)
                }
            )
        }

        val drawContext = buildDrawContext(nanoTime)
        // With no map context, draws still pending on the orchestrator are dropped and the frame
        // history stays as it was.
        if (drawContext == null) {
            mapSurface.mapViewDrawOrchestrator?.clearPendingDraws()
            return null
        }

        // Clearing first means only this frame's texture and alpha-supplement tickets stay staged.
        textureCaches.clearStagingQueues()
        textureCaches.enqueueTextures(drawContext.textureTickets)
        textureCaches.enqueueAlphaSupplements(drawContext.alphaSupplementingTickets)

        previousDrawnMapViewFrameContext = currentDrawnMapViewFrameContext
        currentDrawnMapViewFrameContext = drawContext.frameContext

        pendingDrawTasks.forEach { task ->
            task.run {
            }
        }

        // The draw state reaches rootMapLayer only after the frame history has been updated.
        rootMapLayer.applyDrawState(drawContext)
        return drawContext
    }

    /**
     * This is the only camera helper that defaults rotation to 0.0. The other variants default it
     * to null.
     */
    fun moveCameraToCoordinate(
        mapCoordinate: GeographicCoordinate? = null,
        targetLatitude: Double? = null,
        targetLongitude: Double? = null,
        rotation: Double = 0.0,
        zoomLevel: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(
            CameraTarget.CoordinateTarget(
                mapCoordinate = mapCoordinate,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                rotation = rotation,
                zoomLevel = zoomLevel
            ),
            animate = animate
        )
    }

    /**
     * The latitude offset defaults to null and the longitude offset to 0.0.
     */
    fun moveCameraToLocation(
        locationId: LocationId,
        targetLatitude: Double? = null,
        targetLongitude: Double = 0.0,
        rotation: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(
            CameraTarget.LocationTarget(
                locationId = locationId,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                rotation = rotation
            ),
            animate = animate
        )
    }

    fun moveCameraToCoordinates(
        geographicCoordinateProviders: List<GeographicCoordinateProvider>,
        targetLatitude: Double? = null,
        targetLongitude: Double = 0.0,
        rotation: Double? = null,
        animate: Boolean = false
    ) {
        moveCamera(
            CameraTarget.CoordinateProvidersTarget(
                coordinates = geographicCoordinateProviders,
                targetLatitude = targetLatitude,
                targetLongitude = targetLongitude,
                rotation = rotation
            ),
            animate = animate
        )
    }

    /**
     * Every camera helper ends here. The camera manager records the target, then a redraw lets
     * prepareFrame sample it.
     */
    fun moveCamera(cameraTarget: CameraTarget, animate: Boolean) {
        cameraPositionManager.moveCamera(cameraTarget, animate)
        invalidateMap()
    }

    internal fun invalidateMap() {
        rootMapLayer.invalidate()
    }

    /**
     * While attached, the ticket is staged on this view and a redraw follows. While detached, it
     * goes to the companion's weak ticket queue with no redraw.
     */
    internal fun addTextureTicket(ticket: TextureTicket) {
        if (isAttachedToWindow) {
            textureCaches.enqueueTextureTicket(ticket)
            invalidateMap()
        } else {
            TextureManager.enqueueWeakTextureTicket(ticket)
        }
    }

    internal fun addForegroundDraw(mapViewForegroundDrawContext: MapViewDrawContext) {
        TextureManager.enqueueForegroundDrawTask(mapViewForegroundDrawContext)
    }

    /**
     * Same routing as addTextureTicket, but with no redraw, so the ticket is used only on the next
     * frame that something else triggers.
     */
    internal fun queueTextureTicketAsync(ticket: TextureTicket) {
        if (isAttachedToWindow) {
            textureCaches.enqueueTextureTicket(ticket)
        } else {
            TextureManager.enqueueWeakTextureTicket(ticket)
        }
    }

    /**
     * Routed like addTextureTicket, but to the tile color transformation queues.
     */
    internal fun queueTileColorTransformation(mainThreadTileColorTransformationTicket: TileColorTicket) {
        if (isAttachedToWindow) {
            textureCaches.enqueueTileColorTransformation(mainThreadTileColorTransformationTicket)
            invalidateMap()
        } else {
            TextureManager.enqueueTileTransformationTicket(mainThreadTileColorTransformationTicket)
        }
    }

    internal fun removeMapLayer(mapLayer: View) {
        rootMapLayer.removeView(mapLayer)
    }

    /**
     * Uses postInvalidate, which Android allows from a non-UI thread. invalidateMap uses
     * invalidate.
     */
    internal fun postRedraw() {
        rootMapLayer.postInvalidate()
    }

    fun clearJourney() {
        journeyOverlay.clearJourney()
    }

    fun focusBuildingLevel(building: Building, level: Level) {
        buildingLevelStore.focusBuildingLevel(
            focusedBuilding = building,
            focusedLevel = level
        )
        invalidateMap()
    }

    /**
     * No redraw is requested here. A redraw happens only if the store's state LiveData emits,
     * since init observes it.
     */
    fun setColorTransformationMode(mode: ColorTransformationMode?) {
        dataStateRepository.setColorTransformationMode(mode)
    }

    /**
     * A null or non-Bundle state throws on the cast. The superclass state is always restored, and
     * the four stores are restored only if a MapViewState was saved.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        val superState = bundle.getParcelable<Parcelable>(KEY_SUPER_STATE)
        val restoredState = bundle.getParcelable<MapViewState>(KEY_VIEW_STATE)

        if (restoredState != null) {
            cameraPositionManager.restore(restoredState)
            buildingLevelStore.restore(restoredState)
            overlayManager.restore(restoredState)
            dataStateRepository.restore(restoredState)
        }

        super.onRestoreInstanceState(superState)
    }

    /**
     * prepareFrame is called to capture the current camera, so saving also stages textures and
     * moves the frame history. When detached or without a map, only the superclass state is
     * written.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState())

        val drawContext = prepareFrame()
        if (drawContext != null) {
            bundle.putParcelable(
                KEY_VIEW_STATE,
                MapViewState(
                    cameraState = drawContext.cameraState,
                    buildingLevelState = buildingLevelStore.buildingLevelState,
                    overlayState = overlayManager.overlayState,
                    mapDataState = dataStateRepository.dataState
                )
            )
        }

        return bundle
    }

    /**
     * The gesture handler sees every event first and decides, through the callback, which event
     * reaches FrameLayout's normal dispatch.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        return touchCoordinator.dispatchTouchEvent(motionEvent) { intercepted ->
            super.dispatchTouchEvent(intercepted)
        }
    }

    /**
     * Sends the holder a new MapViewContext built from the current map, or null without one, so it
     * is rebuilt after a resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val currentMapContext = mapContextLiveData.value as MapContext?
        contextCoordinator.setContext(currentMapContext?.let { MapViewContext(mapContext = it, mapView = this) })
    }

    /**
     * Staged textures are dropped before detaching. While detached, queued work uses the
     * companion-level queues.
     */
    override fun onDetachedFromWindow() {
        textureCaches.clearStagingQueues()
        super.onDetachedFromWindow()
    }

    /**
     * Receives a frame-render task from prepareFrame. The runner decides when the task runs.
     */
    interface DeferredTaskRunner {
        fun post(task: () -> MapViewFrameContext?)
    }

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
         */
        private const val KEY_SUPER_STATE = "super"
        private const val KEY_VIEW_STATE = "map_view_state"

        /**
         * When no logger is set, logError does nothing.
         */
        var logger: ErrorLogger? = null

        fun logError(message: String) {
            logger?.logError(message)
        }
    }
}
