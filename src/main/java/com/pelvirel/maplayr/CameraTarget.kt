package com.pelvirel.maplayr

import b6.LocationId
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate

interface GeographicCoordinateProvider {
    val geographicCoordinate: GeographicCoordinate
}

/**
 * Where the camera is to point. Latitude and longitude stand in for a coordinate or a location the
 * map does not know.
 */
sealed class CameraTarget {
    data class CoordinateTarget(
        val mapCoordinate: GeographicCoordinate?,
        val targetLatitude: Double?,
        val targetLongitude: Double?,
        val rotation: Double,
        val zoomLevel: Double?
    ) : CameraTarget()

    data class LocationTarget(
        val locationId: LocationId,
        val targetLatitude: Double?,
        val targetLongitude: Double,
        val rotation: Double?
    ) : CameraTarget()

    data class CoordinateProvidersTarget(
        val coordinates: List<GeographicCoordinateProvider>,
        val targetLatitude: Double?,
        val targetLongitude: Double,
        val rotation: Double?
    ) : CameraTarget()
}
