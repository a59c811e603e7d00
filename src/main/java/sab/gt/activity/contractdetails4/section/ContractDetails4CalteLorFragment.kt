/*
 * Shows the CalteLor section of the contract details screen by pairing the inherited CalteLor
 * fragment with a ContractDetails4SectionFragLogic. The logic object is created in onAttach and
 * released in onDestroy. In between, it supplies the subscription manager, the conidExchange
 * suffix for subscription keys and the carousel index. Each new subscription registers itself
 * under that index when it is constructed.
 */
package sab.gt.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View

import caltelor.CalteLorSubscription

import org.json.JSONException

import app.activity.contractdetails.SubscriptionRegistry
import sab.gt.activity.contractdetails4.ContractDetails4Fragment
import sab.gt.activity.caltelor.ContractArgs
import sab.gt.activity.caltelor.CalteLorFragment
import app.shared.activity.base.BaseSubscription

class ContractDetails4CalteLorFragment : CalteLorFragment(), ContractDetails4Fragment {

    /**
     * Null before onAttach and after onDestroy; code that cannot work without it calls
     * fragmentLogic(), which throws instead.
     */
    var fragLogic: ContractDetails4SectionFragLogic? = null

    override fun subscriptionManager(): SubscriptionRegistry? = fragLogic?.subscriptionManager

    fun fragmentLogic(): ContractDetails4SectionFragLogic = fragLogic
            ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun loggerName(): String = "ContractDetails4FutureSpreadFragment"

    override fun onAttach(context: Context) {
        // Built before super.onAttach so that subscriptionManager() and fragmentLogic() already
        // return it while the inherited attach code runs.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Binding runs after the inherited view setup has completed, and is skipped if the logic
        // is gone.
        fragLogic?.bindRootView(view)
    }

    override fun onDestroy() {
        // The logic is cleared before the reference is dropped; afterwards subscriptionManager()
        // returns null.
        fragLogic?.clearFragment()
        fragLogic = null

        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        // The refresh receiver follows the view's lifetime, so it is removed before the inherited
        // view teardown rather than in onDestroy.
        fragLogic?.unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    override fun createSubscriptionKeyImpl(className: String, parentKey: BaseSubscription.SubscriptionKey?, flags: Int): BaseSubscription.SubscriptionKey {
        // A class name Foo and conidExchange V give the key name Foo_V, so sections for different
        // contracts do not share a key; throws IllegalStateException if the logic is not set.
        return super.createSubscriptionKeyImpl(className + "_" + fragmentLogic().conidExchange, parentKey, flags)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): CalteLorSubscription {
        // Fragment arguments are required here because the subscription's ContractArgs are parsed
        // from them; fragLogic may still be null and is handled in the subscription's init.
        val contextArgs = (arguments
                ?: throw IllegalArgumentException("Can not create ContractDetails4CalteLorSubscription"))

        return ContractDetails4CalteLorSubscription(key, ContractArgs.fromBundle(contextArgs), fragLogic)
    }

    class ContractDetails4CalteLorSubscription(
            key: BaseSubscription.SubscriptionKey,
            calteLorParams: ContractArgs,
            logic: ContractDetails4SectionFragLogic?,
    ) : CalteLorSubscription(key, calteLorParams) {

        init {
            // Registration at construction uses the logic's carouselIndex; with no logic or no
            // manager the subscription is only logged as an error and stays unregistered.
            val manager = logic?.subscriptionManager
            if (manager != null) {
                manager.registerSubscription(this, logic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        override fun loggerName(): String = "ContractDetails4FutureSpreadSubscription"
    }
}
