/*
 * Loads an impact list from the remote API when started and pushes it to the bound
 * ImpactListFragment. onStart calls loadList, which takes the list id from the fragment's
 * arguments and requests the list. On success the JSON is parsed into an ImpactListData. Then, on
 * the UI thread, each company is turned into a Record, and the title and records go to the
 * fragment. listData and companies cache the results, so onFragmentBound can replay them to a
 * fragment bound later. onStop clears both, so the next start reloads.
 */
package app.impact4

import android.app.Activity
import android.os.Bundle
import app.activity.base.ActivityHost
import app.contract2.ContractDescriptor
import app.impact4.ImpactListData.ImpactCompany
import app.shared.activity.base.BaseSubscription
import app.shared.web.ImpactRemoteApi
import control.Control
import control.Record
import org.json.JSONObject
import sab.gt.impact.list.ImpactListFragment
import shared.app.BaseTwsPlatform
import utils.StringCallback

class ImpactListSubscription(key: BaseSubscription.SubscriptionKey) :
        BaseSubscription(key) {

    /**
     * Null when no fragment is bound; the cast assumes any bound fragment is an
     * ImpactListFragment.
     */
    val listFragment: ImpactListFragment?
        get() = fragment as ImpactListFragment?

    protected var listData: ImpactListData? = null
    protected var companies: ArrayList<Record>? = null

    override fun onActivityAttached(activity: Activity) {

    }

    override fun onActivityDetached(activity: Activity) {

    }

    /**
     * Replays cached results so a rebound fragment shows data without a new request.
     */
    override fun onFragmentBound(fragment: ActivityHost) {
        super.onFragmentBound(fragment)
        companies?.let { com ->
            listFragment?.companiesReceived(com)
        }
        listData?.let { data ->
            listFragment?.updateTitle(data)
        }
    }


    override fun onStart() {
        loadList()
    }

    override fun onStop() {
        listData = null
        companies = null
    }

    /**
     * Does nothing while listData is cached. It needs both a bound fragment and an activity; if
     * either is missing it logs the problem and sends no request.
     */
    protected fun loadList() {
        if (listData == null) {
            val fragment = listFragment
            val activity = activity()
            if (fragment == null) {
                logger().err(".loadList fragment is null")
                return
            }
            if (activity == null) {
                logger().err(".loadList activity is null")
                return
            }
            val args: Bundle = fragment.requireArguments()
            val url = args.getString("sab.gt.impact.web.relativeurl")
            // The id is the last path segment of the relative URL, e.g. "a/b/42" yields "42".
            val id = url!!.split("/").last()
            ImpactRemoteApi.getPopular(activity, id, object : StringCallback<Any> {
                override fun onSuccess(result: Any) {
                    parseCompanies(result as JSONObject)
                }

                // Only the fragment is told; listData stays null, so the next onStart tries again.
                override fun onFailure(reason: String) {
                    val fragment = this@ImpactListSubscription.listFragment
                    fragment?.companiesError()
                }
            })
        }
    }

    /**
     * The instruments are read first, then the list fields. Any missing key or wrong type makes
     * org.json throw JSONException, which ends the parse before listData is assigned.
     */
    private fun parseCompanies(response: JSONObject) {
        val jsCompanies = response.getJSONArray("instruments")
        val instruments = mutableListOf<ImpactCompany>()
        for (i in 0 until jsCompanies.length()) {
            val jsCompany = jsCompanies.getJSONObject(i)
            val conid = jsCompany.getInt("conid")
            val companyName = jsCompany.getString("company_name")
            val ticker = jsCompany.getString("symbol")

            val company = ImpactCompany(
                    conid = conid,
                    companyName = companyName,
                    symbol = ticker
            )
            instruments += company
        }
        val id = response.getString("id")
        val name = response.getString("name")
        val description = response.getString("description")
        val source = response.getString("source")
        val imageLink = response.getString("image")
        val dataModel = ImpactListData(
                impactId = id,
                name = name,
                description = description,
                source = source,
                imageUrl = imageLink,
                instruments = instruments
        )
        this.listData = dataModel
        // Record lookups and fragment calls run on the UI thread. companies is rebuilt from an
        // empty list each time, so repeated responses never accumulate.
        BaseTwsPlatform.runOnUiThread {
            this.companies = java.util.ArrayList()
            if (this.listData != null) {
                listFragment?.updateTitle(this.listData!!)
                for (com in this.listData!!.instruments) {
                    // Each company gets the record for its conid with "SMART", filled with the
                    // symbol and company name from the response.
                    val contract = Control.instance().getRecord(ContractDescriptor(com.conid, "SMART"))
                    contract.setSymbol(com.symbol)
                    contract.setCompanyName(com.companyName)
                    this.companies!!.add(contract)
                }
            }
            // Also sent when listData was cleared in the meantime, in which case the fragment
            // receives an empty list.
            listFragment?.companiesReceived(this.companies!!)
        }
    }
}
