/*
 * Script function registered under "moneyRound" that rounds a Money argument, with an optional
 * rounding type, and returns a new Money of the same type.
 */
package cynelia.com.occasio.scream.functions.money

import cynelia.com.occasio.io.types.data.individual.BaseText
import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.io.types.data.individual.Money
import cynelia.com.occasio.scream.exceptions.functions.UnexpectedArgumentIndex
import cynelia.com.occasio.scream.functions.IFunctionArguments
import cynelia.com.occasio.scream.functions.interfaces.Function
import cynelia.com.occasio.update_notifications.IUpdatables
import cynelia.com.occasio.utils.RoundingHelper
import cynelia.com.occasio.variables_scope.VariableScope

class MoneyRound : Function {

    companion object {
        const val TYPE = "moneyRound"
    }

    override fun execute(arguments: IFunctionArguments?, currentScopeObject: VariableScope?, data: IUpdatables?): Money? {
        if (arguments == null) return null
        // With no arguments or a null first argument the function yields null instead of failing.
        val money = arguments.get(0) as Money? ?: return null
        // The rounding type argument is optional
        val roundingType: BaseText? = try {
            // Asking for an index beyond the supplied arguments raises UnexpectedArgumentIndex,
            // which is caught so that a call with one argument works.
            arguments.get(1) as Enumeration?
        } catch (ex: UnexpectedArgumentIndex) {
            null
        }
        val rounding = RoundingHelper.forType(roundingType?.value)
        // Rounding works on scaled units: for value 12.345 and multiplier 100 the helper rounds
        // 1234.5, and a result of 1235 gives 12.35 once divided back.
        val newValue = rounding.round(money.value * money.multiplier) / money.multiplier
        return Money(money.type, newValue)
    }
}
