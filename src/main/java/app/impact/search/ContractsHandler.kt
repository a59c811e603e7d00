/*
 * Turns a JSON reply that holds a contracts array into ContractData objects and hands the whole
 * list to the listener. Failures reported through the JsonCommand base go to the listener's error
 * callback instead.
 */
package app.impact.search

import app.command.JsonCommand
import org.json.JSONObject
import fix.message.ActionContext

class ContractsHandler(private val processor: ContractsListener) : JsonCommand() {
    private val contractsKey = "contracts"

    interface ContractsListener {
        fun onContractsReceived(results: ArrayList<MostActiveOptionsSubscription.ContractData>)
        fun onContractError(message: String?)
    }

    override fun handleJson(json: JSONObject?, ctx: ActionContext?) {
        val contracts = ArrayList<MostActiveOptionsSubscription.ContractData>()
        // A null reply, a missing array or entries that are not objects give fewer contracts or
        // none, but onContractsReceived is still called, possibly with an empty list.
        val contractsJson = json?.optJSONArray(contractsKey)
        if (contractsJson != null) {
            for (i in 0 until contractsJson.length()) {
                val jsonContract = contractsJson.optJSONObject(i)
                if (jsonContract != null) {
                    val contract = MostActiveOptionsSubscription.ContractData(jsonContract)
                    contracts.add(contract)
                }
            }
        }
        processor.onContractsReceived(contracts)
    }

    override fun failWithMessage(message: String?) {
        processor.onContractError(message)
    }
}
