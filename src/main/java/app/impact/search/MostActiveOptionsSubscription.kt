/*
 * Fetches a most-active-options contract list once and hands it to a MostActiveFragment. subscribe
 * sends either an explore message or an EtVariantRequest through Control, with a ContractsHandler
 * that reports back to this object. The returned id marks the request as pending until a reply
 * clears it or unsubscribe forwards it to the dispatcher. Replies store either the list or a
 * failure flag and push that state to the fragment now attached, and every later bindFragment
 * pushes the same state again.
 */
package app.impact.search

import android.app.Activity
import app.activity.base.ActivityHost2
import app.activity.base.BaseActivity
import app.client.SubscriptionManager
import app.contract2.EtVariantRequest
import app.shared.activity.base.BaseSubscription
import control.Control
import org.json.JSONObject
import sab.gt.impact.explore.ExploreTopDialects
import fix.message.ApiMessage

/**
 * useExploreRequest is read only in subscribe, to choose which message is sent.
 */
class MostActiveOptionsSubscription(key: BaseSubscription.SubscriptionKey, private val useExploreRequest: Boolean): BaseSubscription(key), ContractsHandler.ContractsListener
{
    class ContractData
    internal constructor(jsonData: JSONObject)
    {
        // conidEx is read with getString, so JSON without it throws JSONException from this
        // constructor; the other fields use optString and do not throw when missing.
        val conId: String = jsonData.getString("conidEx")
        val symbol: String = jsonData.optString("symbol")
        val description: String = jsonData.optString("description")
        val secType: String = jsonData.optString("secType")
    }

    // Non-null only while a request is outstanding; unsubscribe acts only when it is set.
    private var subscriptionId: String? = null
    // Null means either no reply yet or a failed reply; instrumentsFailed tells the two apart.
    private var instruments: ArrayList<ContractData>? = null
    private var instrumentsFailed: Boolean = false

    init {
        SubscriptionManager.addSubscription(this)
    }

    override fun loggerName(): String = "MostActiveOptionsSubscription"

    override fun attachActivity(activity: Activity?) {
        onActivityAttached(activity as BaseActivity<*>?)
    }

    fun onActivityAttached(activity: BaseActivity<*>?) {
    }

    override fun attachFragment(fragmentProxy: ActivityHost2) {
        super.attachFragment(fragmentProxy)
    }

    // Stores the reply and pushes it only if a fragment proxy is attached; otherwise the next
    // bindFragment delivers it.
    private fun updateInstruments(instruments: ArrayList<ContractData>?) {
        this.subscriptionId = null // We were subscribed to get the instruments - we've got them, we are not subscribed any more.
        this.instruments = instruments
        currentFragmentProxy?.also { pushInstrumentsTo(it) }
    }

    private fun pushInstrumentsTo(fragmentProxy: ActivityHost2) {
        // Loading until contracts or an error arrive; a failure shows the empty page, not the loading one.
        (fragmentProxy.fragment as MostActiveFragment).setInstruments(instruments, instruments == null && !instrumentsFailed)
    }

    override fun bindActivity(activity: Activity?) {
        onActivityBound(activity as BaseActivity<*>?)
    }

    fun onActivityBound(activity: BaseActivity<*>?) {
    }

    override fun bindFragment(fragmentProxy: ActivityHost2) {
        super.bindFragment(fragmentProxy)
        // Pushes whatever is held on every bind, so a fragment bound after the reply still gets
        // the list or the failure; before any reply it gets null while loading.
        pushInstrumentsTo(fragmentProxy)
    }

    override fun subscribe() {
        val request: ApiMessage = if (useExploreRequest) {
            ApiMessage(ExploreTopDialects.MOST_ACTIVE_OPTIONS.codeName())
        } else {
            EtVariantRequest.create()
        }
        val callback = ContractsHandler(this)
        // If the reply arrives first, updateInstruments clears this id, so a later unsubscribe
        // sends nothing.
        subscriptionId = Control.getInstance().sendMessage(request, callback)
    }

    override fun unsubscribe() {
        subscriptionId?.also {
            Control.getInstance().forwardToDispatcher(it)
            subscriptionId = null
        }
    }

    override fun onContractsReceived(instruments: ArrayList<ContractData>) {
        // A success after an earlier failure resets the flag, so the fragment leaves the failure
        // state.
        this.instrumentsFailed = false
        updateInstruments(instruments)
    }

    override fun onContractError(reason: String?) {
        logger().err("onInstrumentsReceivedFailure(reason = $reason)")
        // Set before updateInstruments so pushInstrumentsTo sees the failure and passes loading as
        // false with a null list.
        instrumentsFailed = true
        updateInstruments(null)
    }
}
