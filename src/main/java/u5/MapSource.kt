package u5

import b6.LocationId
import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate

/**
 * A map to load: its centre, its named locations and its buildings.
 */
data class MapSource(
    val name: String,
    val center: GeographicCoordinate,
    val locations: Map<LocationId, GeographicCoordinate> = emptyMap(),
    val buildings: List<Building> = emptyList()
)
