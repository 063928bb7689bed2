package N5

import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import e5.MapLiveData
import e5.TypedMapLiveData

/**
 * The locations the map shows, and the person's own position, which a positioning service would
 * report; with none here it stays null.
 */
class LocationDataSource(
    private val mapContextLiveData: MapLiveData,
    val locations: TypedMapLiveData<List<GeographicCoordinate>>
) {
    var userLocation: GeographicCoordinate? = null

    /** The person's position at that instant; null while no map is loaded. */
    fun sampleAt(nanoTime: Long): GeographicCoordinate? = if (mapContextLiveData.value == null) null else userLocation
}
