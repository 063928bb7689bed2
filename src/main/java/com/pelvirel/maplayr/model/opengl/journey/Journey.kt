package com.pelvirel.maplayr.model.opengl.journey

import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate

/** A route through the map, start first. */
data class Journey(val points: List<GeographicCoordinate>)
