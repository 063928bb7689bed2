/*
 * Defines the number and truth values of the content. Number and Bool compare by their value, so
 * equal values match as map keys.
 */
package cynelia.com.occasio.io.types.data.individual

import cynelia.com.occasio.io.types.Type

open class BaseNumber(private val number: Double) : Type.Any {
    fun doubleValue() = number
}

class Number(value: Double) : BaseNumber(value) {
    /**
     * Money extends BaseNumber but not Number, so a Money never equals a Number.
     */
    override fun equals(other: Any?) = other is Number && other.doubleValue() == doubleValue()
    override fun hashCode() = doubleValue().hashCode()
}

class Bool(val value: Boolean) : Type.Any {
    override fun equals(other: Any?) = other is Bool && other.value == value
    override fun hashCode() = value.hashCode()
}
