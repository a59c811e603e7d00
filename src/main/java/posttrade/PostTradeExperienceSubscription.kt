/*
 * Drives a post-trade order screen without owning an activity or views. Order events arrive
 * through the OrderActivityBase hooks and are passed on to the host, which must be an
 * ImpactPostTradeExperienceFragment. The display model comes from the tracker for orderKey().
 * Attaching resets the tracker and detaching releases it. Refreshes run through runOnUiThread,
 * while failures go through post.
 */
package posttrade

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.activity.base.ActivityHost
import app.flags.IntFlags
import app.flags.MarketDataField
import app.shared.activity.base.ActivityStateHandler
import app.shared.activity.base.BaseSubscription
import app.shared.activity.orders.OrderActivityBase
import app.shared.activity.orders.OrderEntryView2
import shared.app.BaseTwsPlatform
import orders.OrderDisplayModel
import orders.OrderRulesResponse
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceFragment

class PostTradeExperienceSubscription
constructor(key: BaseSubscription.SubscriptionKey, arguments: Bundle) :
    OrderActivityBase(key, arguments), OrderEntryView2 {
    override fun getActivity(): Activity? {
        return null
    }

    override fun <T : View> findViewById(id: Int): T? {
        return null
    }

    override fun loggerName(): String {
        return "ImpactPostTradeExperienceSubscription"
    }

    override fun getDataSource(): IntFlags {
        return IntFlags(
            MarketDataField.FieldId478,
            MarketDataField.FieldId578,
            MarketDataField.FieldId589
        )
    }

    override fun createStateHandler(): ActivityStateHandler<*, *>? {
        return null
    }

    public override fun createDisplayModel(): OrderDisplayModel {
        return this.getTracker().modelFor(orderKey())
    }

    override fun updateMainOrderFromOrderData() {
        BaseTwsPlatform.runOnUiThread({ refreshOrderData(this@PostTradeExperienceSubscription) })
    }

    // Loaded rules trigger the same host refresh as an order-data update.
    override fun onOrderRulesLoaded(response: OrderRulesResponse?) {
        updateMainOrderFromOrderData()
    }

    override fun orderRequestFailed(orderId: String?) {
        post({ notifyOrderFailed(this@PostTradeExperienceSubscription) })
    }

    override fun attachHost(fragment: ActivityHost) {
        // Reset first so that the base attach works on a fresh tracker.
        this.getTracker().reset()
        super.attachHost(fragment)
    }

    override fun detachHost(fragment: ActivityHost) {
        super.detachHost(fragment)
        // Released only after the base detach has run, with this subscription passed as the owner.
        this.getTracker().release(this)
    }

    companion object {
        /**
         * The host is read when the posted work runs, so a host that detached in between is
         * skipped; a non-null host must be the post-trade fragment.
         */
        private fun notifyOrderFailed(subscription: PostTradeExperienceSubscription) {
            val host: ActivityHost? = subscription.host
            if (host != null) {
                (host as ImpactPostTradeExperienceFragment).orderRequestFailed()
            }
        }

        private fun refreshOrderData(subscription: PostTradeExperienceSubscription) {
            val host: ActivityHost? = subscription.host
            if (host != null) {
                (host as ImpactPostTradeExperienceFragment).updateOrderData()
            }
        }
    }
}
