package cynelia.com.occasio.io.types

/**
 * A primitive value as the content stores it.
 */
sealed class PrimitiveWrapper {
    class Boolean(val value: kotlin.Boolean) : PrimitiveWrapper() {
        override fun toString() = value.toString()
    }

    class String(val value: kotlin.String) : PrimitiveWrapper() {
        override fun toString() = value
    }
}
