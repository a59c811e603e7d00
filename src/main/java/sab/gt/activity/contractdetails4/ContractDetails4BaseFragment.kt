/*
 * Base fragment that builds a section logic object from its arguments when attached and routes
 * subscription handling through it. Subscription keys get the logic's conidExchange appended to
 * the class name. createSubscription passes the logic and its contract data to the subclass's
 * createSubscriptionImpl. onAttach must run before any of these calls, because fragmentLogic
 * throws until then.
 */
package sab.gt.activity.contractdetails4

import android.content.Context
import android.os.Bundle

import app.activity.base.BaseFragment
import app.activity.contractdetails.ContractDetailsState
import sab.gt.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import app.shared.activity.base.BaseSubscription
import app.shared.activity.base.BaseSubscription.SubscriptionKey

abstract class ContractDetails4BaseFragment<SubscT : BaseSubscription> : BaseFragment<SubscT>(), ContractDetails4Fragment {

    private var  fragLogic: ContractDetails4SectionFragLogic? = null

    fun fragmentLogic()  = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun subscriptionManager() = fragmentLogic().subscriptionManager

    override fun createSubscriptionKeyImpl(className: String, key: SubscriptionKey?, i: Int) = super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidExchange}", key, i)

    // extraData is spread when handed on
    final override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?) = createSubscriptionImpl(key, fragmentLogic(), fragmentLogic().contractData, *extraData)

    abstract fun createSubscriptionImpl(key: SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, contractDetailsData: ContractDetailsState, vararg extraData: Any?) : SubscT


    override fun onAttach(context: Context) {
        // Set before super.onAttach, so the logic is already there if the superclass's attach work
        // reaches fragmentLogic().
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        getOrCreateSubscription()
    }
}
