/*
 * Fetches and caches the stock-type holdings companies for SwapHoldingsActivity. loadCompanies
 * sends a trading request when no list is cached. A JSON reply is parsed into Records, cached and
 * handed to the activity, while a text reply is treated as an error. A newly bound activity gets
 * the cached list at once, and onStop drops the cache so the next load requests it again.
 */
package app.trade.activity.selectcontract

import fix.message.ActionContext
import android.app.Activity
import app.contract2.ContractDescriptor
import app.contract2.RelayMessage
import app.contract2.SecType
import control.Control
import control.Record
import org.json.JSONObject
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription
import shared.app.BaseTwsPlatform

open class HoldingsCompaniesLoader(key: BaseSubscription.SubscriptionKey) : ActivityStateHost(key) {
    /**
     * A null value means not loaded, or cleared by onStop. A non-null value, even an empty one,
     * makes loadCompanies deliver from the cache without sending a request.
     */
    private var companies: ArrayList<Record>? = null
    private val contractsKey = "contracts"
    private val conidExKey = "conidEx"
    private val symbolKey = "symbol"
    private val descriptionKey = "description"
    private val secTypeKey = "secType"

    private fun onCompaniesError() {
        val activity = activity() as SwapHoldingsActivity?
        activity?.companiesError()
        // clear leaves an existing list non-null but empty, so later loadCompanies calls deliver
        // that empty list instead of sending a new request. If nothing was cached, the field stays
        // null and the next load sends a request.
        companies?.clear()
    }

    private fun onCompaniesResponse(resp: JSONObject?) {
        // Each response replaces the cache with a new list. For example, three contracts where one
        // has a non-stock secType yield two Records. A null response, or one without a contracts
        // array, still delivers an empty list.
        companies = ArrayList<Record>()
        val contracts = resp?.optJSONArray(contractsKey)
        if(contracts != null) {
            val count = contracts.length()
            for(i in 0 until count) {
                val contJson = contracts.optJSONObject( i)
                // Only stock-type contracts are collected
                if(contJson != null && SecType.fromCode(contJson.optString(secTypeKey)).isStockType) {
                    // Records come from Control by the conidEx descriptor, and their symbol and
                    // description are then overwritten from the JSON.
                    val desc = ContractDescriptor(contJson.optString(conidExKey))
                    val record = Control.getInstance().getRecord(desc)
                    record.setSymbol(contJson.optString(symbolKey))
                    record.getOrCreateContractDetails().setDescription(contJson.optString(descriptionKey))
                    companies!!.add(record)
                }
            }
        }
        val activity =  activity() as SwapHoldingsActivity?
        activity?.companiesReceived(companies!!)
    }


    fun loadCompanies() {
        if(companies == null) {
            Control.getInstance().sendTradingMessage(object : RelayMessage.RelayTarget {
                override fun onText(text: String?) {
                    // Both callbacks pass their work to BaseTwsPlatform.post instead of updating
                    // the cache and the activity directly inside the callback.
                    BaseTwsPlatform.post {
                        onCompaniesError()
                    }

                }

                override fun onJson(json: JSONObject?, ack: ActionContext?) {
                    BaseTwsPlatform.post {
                        onCompaniesResponse(json)
                    }
                }

            })

        }else {
            val activity =  activity() as SwapHoldingsActivity?
            activity?.companiesReceived(companies!!)
        }

    }

    fun deliverCompanies(activity: SwapHoldingsActivity?) {
        // The base binding runs first, and the cached companies are delivered only when both the
        // list and the activity are present.
        super.onActivityBinding(activity)
        if(companies != null && activity != null)
            activity.companiesReceived(companies!!)
    }

    override fun onActivityBinding(activity: Activity?) {
        // The bound activity must be a SwapHoldingsActivity or null, because it is cast before
        // being delivered.
        deliverCompanies(activity as SwapHoldingsActivity?)
    }

    fun loadIndustries() {
        loadCompanies()
    }

    override fun onStop() {
        companies = null
    }

}
