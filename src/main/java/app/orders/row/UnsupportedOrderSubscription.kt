/*
 * An activity state host that only carries an optional transaction history; its start and stop
 * hooks have empty bodies.
 */
package app.orders.row

import sab.gt.impact.transactionhistory.ImpactTransaction
import app.shared.activity.base.ActivityStateHost
import app.shared.activity.base.BaseSubscription

class UnsupportedOrderSubscription(key: BaseSubscription.SubscriptionKey) :
    ActivityStateHost(key) {

    var transactionHistory: ImpactTransaction? = null

    override fun onStart() {
    }

    override fun onStop() {
    }
}
