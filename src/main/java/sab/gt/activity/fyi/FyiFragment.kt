/*
 * Supplies the FYI screen's list logic and subscriptions: the list logic is an FyiTableLogic bound
 * to this fragment, and each subscription is an FyiTableSubscription built from the key alone.
 */
package sab.gt.activity.fyi

import app.shared.activity.base.BaseSubscription
import app.shared.fyi.BaseFyiListLogic
import app.shared.fyi.FyiTableLogic

class FyiFragment : BaseFyiFragment<FyiTableSubscription?>() {
    override fun createListLogic(): BaseFyiListLogic {
        return FyiTableLogic(this)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): FyiTableSubscription {
        return FyiTableSubscription(key)
    }
}
