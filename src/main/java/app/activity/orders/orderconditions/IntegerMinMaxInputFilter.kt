/*
 * Validates edited text as a whole number for an input field. Text that fits in an Int must lie in
 * the given range, and text that only parses as a larger integer is tested against the Int bounds.
 */
package app.activity.orders.orderconditions

import java.math.BigInteger
import utils.BaseLogger
import utils.ValidatingInputFilter

class IntegerMinMaxInputFilter(private val minMaxIntRange: IntRange) : ValidatingInputFilter() {
    companion object IntegerMinMaxFilterCompanion {
        val maxValue: BigInteger = BigInteger.valueOf(Integer.MAX_VALUE.toLong())
        val minValue: BigInteger = BigInteger.valueOf(Integer.MIN_VALUE.toLong())
        val signs = listOf("+", "-", "")
    }
    private val logger = BaseLogger("IntegerMinMaxInputFilter")
    override fun isAllowed(newValueString: String): Boolean {
        val newValueAsInteger = newValueString.toIntOrNull()
        if (newValueAsInteger != null) {
            return newValueAsInteger in minMaxIntRange
        }

        // Reached when the Int parse fails. For example, with range 0..100 the value "99999999999"
        // parses here, exceeds maxValue and is rejected.
        return try {
            val bigInt = BigInteger(newValueString)
            !((bigInt > maxValue) || (bigInt < minValue))
        } catch (e: NumberFormatException) {
            logger.log("Failed to parse ${newValueString} as BigInteger")
            // Unparseable text passes only if it is a lone plus sign, a lone minus sign or empty.
            signs.contains(newValueString)
        }
    }
}
