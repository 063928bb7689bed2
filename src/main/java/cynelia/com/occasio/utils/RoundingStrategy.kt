package cynelia.com.occasio.utils

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.ceil
import kotlin.math.floor

/**
 * How a value is rounded to a whole number, by the name the content gives.
 */
enum class RoundingStrategy(private val key: String) {
    Up("up") {
        override fun round(value: Double) = ceil(value)
    },
    Down("down") {
        override fun round(value: Double) = floor(value)
    },
    /** Halves go up: 1234.5 gives 1235. */
    Nearest("nearest") {
        override fun round(value: Double) = floor(value + 0.5)
    };

    abstract fun round(value: Double): Double

    companion object {
        /** An unknown or missing name rounds to the nearest. */
        fun from(key: String?) = values().firstOrNull { it.key == key } ?: Nearest
    }
}

object RoundingHelper {
    fun forType(type: String?) = MinorUnitRounding(RoundingStrategy.from(type))

    /**
     * Rounds a value in minor units as the decimal it stands for: 19.99 × 100 is 1998.9999999999998
     * as a double, taken at a double's 15 significant digits as 1999 before the strategy applies.
     */
    class MinorUnitRounding(private val strategy: RoundingStrategy) {
        fun round(value: Double) = strategy.round(BigDecimal(value).round(MathContext(15)).toDouble())
    }
}
