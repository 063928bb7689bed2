package P5

import com.pelvirel.maplayr.context.MapViewContext
import com.pelvirel.maplayr.model.opengl.journey.Journey
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.TypedMapLiveData

/**
 * The journey shown on the map, and the next point the person is heading for.
 */
class JourneyOverlay {
    val journeys = TypedMapLiveData<List<Journey>>(emptyList())
    val locations = TypedMapLiveData<List<GeographicCoordinate>>(emptyList())

    fun setJourney(journey: Journey) {
        journeys.value = listOf(journey)
        locations.value = journey.points
    }

    fun clearJourney() {
        journeys.value = emptyList()
        locations.value = emptyList()
    }

    /**
     * The point after the one nearest the person (the last point stays the target), or the start
     * while their position is unknown; null without a journey.
     */
    fun resolveTarget(mapViewContext: MapViewContext, userLocation: GeographicCoordinate?): GeographicCoordinate? {
        val points = journeys.value.firstOrNull()?.points?.takeIf { it.isNotEmpty() } ?: return null
        val user = userLocation ?: return points.first()
        val nearest = points.indices.minByOrNull { points[it].squaredDistanceTo(user) }!!
        return points[minOf(nearest + 1, points.lastIndex)]
    }
}
