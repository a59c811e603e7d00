/*
 * Subscription for FYI tables that handles each disclaimer request by asking the adapter to
 * expand, passing on the same origin and fyi.
 */
package sab.gt.activity.fyi

import app.shared.activity.base.BaseSubscription
import app.shared.fyi.BaseFyiTableModelAdapter

class FyiTableSubscription(key: BaseSubscription.SubscriptionKey) : FyiSubscription(key) {

  override fun requestDisclaimer(adapter: BaseFyiTableModelAdapter, disclaimerText: String, origin: BaseFyiTableModelAdapter.Origin, fyi: String?) {
    adapter.onExpandRequested(origin, fyi)
  }
}
