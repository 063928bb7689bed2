package com.pelvirel.positionlayr.model.coordinate

import com.pelvirel.maplayr.GeographicCoordinateProvider
import java.io.Serializable

data class GeographicCoordinate(val latitude: Double, val longitude: Double) : GeographicCoordinateProvider, Serializable {
    override val geographicCoordinate get() = this

    /** Squared distance in degrees, enough to find the nearest of a few points. */
    fun squaredDistanceTo(other: GeographicCoordinate) =
        (latitude - other.latitude) * (latitude - other.latitude) + (longitude - other.longitude) * (longitude - other.longitude)
}
