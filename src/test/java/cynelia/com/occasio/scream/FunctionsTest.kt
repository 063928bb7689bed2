/*
 * Runs Round and MoneyRound through FunctionRegistry by their TYPE with script-level values. It
 * checks default rounding, an explicit strategy, extra arguments and a null input.
 */
package cynelia.com.occasio.scream

import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.io.types.data.individual.Money
import cynelia.com.occasio.io.types.data.individual.Number
import cynelia.com.occasio.scream.functions.mathematics.Round
import cynelia.com.occasio.scream.functions.money.MoneyRound
import functions.FunctionRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunctionsTest {
    @Test
    fun roundsWithAndWithoutAStrategy() {
        // Without a strategy, 2.5 rounds to 3.
        assertEquals(Number(3.0), FunctionRegistry.run(Round.TYPE, Number(2.5)))
        assertEquals(Number(2.0), FunctionRegistry.run(Round.TYPE, Number(2.9), Enumeration("down")))
        // A strategy is read only as the second of exactly two arguments.
        assertEquals(Number(2.0), FunctionRegistry.run(Round.TYPE, Number(2.1), Enumeration("up"), Number(0.0)))
    }

    @Test
    fun roundsMoneyInMinorUnits() {
        // Money rounds to minor units: 12.345 becomes 12.35 by default, and 19.99 already has two
        // decimals, so rounding down leaves it unchanged.
        assertEquals(Money("GBP", 12.35), FunctionRegistry.run(MoneyRound.TYPE, Money("GBP", 12.345)))
        assertEquals(Money("GBP", 19.99), FunctionRegistry.run(MoneyRound.TYPE, Money("GBP", 19.99), Enumeration("down")))
        // A null input gives a null result instead of throwing.
        assertNull(FunctionRegistry.run(MoneyRound.TYPE, null))
    }
}
