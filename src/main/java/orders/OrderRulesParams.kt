/*
 * Bundles the inputs of one order-rules query: a contract id, a side and optional extras.
 */
package orders

import app.flags.IntFlags
import org.json.JSONObject

data class OrderRulesParams(
        val conidEx: String,
        val side: Char,
        val preset: JSONObject?,
        val flagsHolder: IntFlags?,
        val closePosition: Boolean?,
        val orderId: Long?,
        val orderType: String?,
        val swapConidex: String?) {

    /**
     * This shorter form leaves flags, closePosition, orderId and orderType null.
     */
    constructor(
            conidEx: String,
            side: Char,
            preset: JSONObject? = null,
            swapConidex: String? = null
    ) : this(conidEx, side, preset, null, null, null, null, swapConidex)
}
