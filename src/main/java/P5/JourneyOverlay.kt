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

    /** The journey's start, as the person's position is unknown; null without a journey. */
    fun resolveTarget(mapViewContext: MapViewContext, userLocation: GeographicCoordinate?): GeographicCoordinate? =
        journeys.value.firstOrNull()?.points?.firstOrNull()
}
