/*
 * Chains the per-frame context types: a loaded map, that map in a view, then a camera added, then
 * one sampled frame, then that frame with its draw layers. Each wraps the one before, so the
 * camera is reached through mapTargetContext.
 */
package com.pelvirel.maplayr.context

import H5.MapDataState
import O5.LocationMarker
import R5.Shape
import S5.DrawLayer
import b6.LocationId
import com.pelvirel.maplayr.MapView
import com.pelvirel.maplayr.model.opengl.level.BuildingFocusAnimation
import com.pelvirel.maplayr.model.state.CameraState
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import u5.MapSource

/** A loaded map. */
class MapContext(val source: MapSource) {
    fun coordinateOf(locationId: LocationId) = source.locations[locationId]
}

data class MapViewContext(val mapContext: MapContext, val mapView: MapView)

data class MapTargetContext(val mapViewContext: MapViewContext, val cameraState: CameraState)

/**
 * Everything one frame shows, sampled at one instant.
 */
data class MapViewFrameContext(
    val nanoTime: Long,
    val mapTargetContext: MapTargetContext,
    val buildingFocusAnimation: BuildingFocusAnimation?,
    val shapes: List<Shape>,
    val locationMarkers: List<LocationMarker>,
    val mapDataState: MapDataState,
    val userLocation: GeographicCoordinate?,
    val microLocalizationTarget: GeographicCoordinate?
)

/** A frame with the layers that draw it and the textures they need. */
class MapViewDrawContext(val frameContext: MapViewFrameContext, val layers: List<DrawLayer>) {
    /**
     * Recomputed on every read by joining each layer's tickets in layer order; with tiles, markers
     * and building layers, the tile tickets come first.
     */
    val textureTickets get() = layers.flatMap { it.textureTickets }
    val alphaSupplementingTickets get() = layers.flatMap { it.alphaSupplementingTickets }
    /**
     * A shortcut through the frame's target context.
     */
    val cameraState get() = frameContext.mapTargetContext.cameraState
}
