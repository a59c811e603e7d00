/*
 * Plugs impact list logic and an ImpactFyiSubscription into the shared FYI fragment;
 * createSubscription ignores any extraData and uses only the key.
 */
package sab.gt.impact.fyi

import app.shared.activity.base.BaseSubscription
import app.shared.fyi.BaseFyiListLogic
import app.fyi2.ImpactFyiListLogic
import sab.gt.activity.fyi.BaseFyiFragment

class ImpactFyiFragment : BaseFyiFragment<ImpactFyiSubscription>() {
    override fun createListLogic(): BaseFyiListLogic = ImpactFyiListLogic(this)
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any) = ImpactFyiSubscription(key)
}
