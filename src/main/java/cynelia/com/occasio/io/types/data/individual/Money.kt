package cynelia.com.occasio.io.types.data.individual

import java.util.Currency
import java.util.Locale

/**
 * An amount in a currency, given by its ISO code.
 */
class Money(val currency: String, val amount: Double) : BaseNumber(amount) {
    val type get() = currency
    val value get() = amount

    private val fractionDigits: Int
        get() = runCatching { Currency.getInstance(currency).defaultFractionDigits }.getOrNull()?.takeIf { it >= 0 } ?: 2

    /** Minor units in one major unit: 100 for pounds, 1 for yen. */
    val multiplier: Double get() = Math.pow(10.0, fractionDigits.toDouble())

    operator fun times(number: Number) = Money(currency, amount * number.doubleValue())

    fun getFormattedAmount(): String = String.format(Locale.US, "%.${fractionDigits}f", amount)

    override fun equals(other: Any?) = other is Money && other.currency == currency && other.amount == amount
    override fun hashCode() = currency.hashCode() * 31 + amount.hashCode()
}
