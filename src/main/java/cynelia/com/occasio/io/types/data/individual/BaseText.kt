package cynelia.com.occasio.io.types.data.individual

import cynelia.com.occasio.io.types.Type

open class BaseText(val value: String) : Type.Any {
    override fun equals(other: Any?) = other is BaseText && other.javaClass == javaClass && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = value
}

class Text(value: String) : BaseText(value)
