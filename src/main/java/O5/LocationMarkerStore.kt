package O5

import b6.LocationId
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.TypedMapLiveData

data class LocationMarker(val locationId: LocationId, val coordinate: GeographicCoordinate, val title: String)

/**
 * The markers shown on the map, in the order they were added.
 */
class LocationMarkerStore {
    val locationMarkers = TypedMapLiveData<List<LocationMarker>>(emptyList())
    val locations = TypedMapLiveData<List<GeographicCoordinate>>(emptyList())

    fun addLocationMarker(locationMarker: LocationMarker) {
        locationMarkers.value = locationMarkers.value + locationMarker
        locations.value = locationMarkers.value.map { it.coordinate }
    }

    /** The markers, in the order they were added; there is no position of the person's to sort them by. */
    fun snapshotForFrame(userLocation: GeographicCoordinate?): List<LocationMarker> = locationMarkers.value
}
