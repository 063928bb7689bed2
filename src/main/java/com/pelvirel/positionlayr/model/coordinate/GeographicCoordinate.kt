/*
 * A latitude and longitude pair that serves as its own coordinate provider, so it fits
 * provider-based camera targets.
 */
package com.pelvirel.positionlayr.model.coordinate

import com.pelvirel.maplayr.GeographicCoordinateProvider
import java.io.Serializable

data class GeographicCoordinate(val latitude: Double, val longitude: Double) : GeographicCoordinateProvider, Serializable {
    override val geographicCoordinate get() = this
}
