package R5

import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate

/** An area drawn over the map, in an ARGB colour. */
data class Shape(val points: List<GeographicCoordinate>, val color: Int)

class ShapeStore {
    private var shapes: List<Shape> = emptyList()

    fun getShapes() = shapes

    fun setShapes(shapes: List<Shape>) {
        this.shapes = shapes.toList()
    }
}
