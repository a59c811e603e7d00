/*
 * Impact section of the contract details screen, driven by a web app through an ImpactSubscription
 * whose URL logic reports itself unsupported. An account change makes the current subscription
 * resubscribe, or logs an error when none exists.
 */
package sab.gt.impact.contractdetails3.sections.web;

import account.Account;

import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

/**
 * The implementation of webapp-driven contract details impact section.
 */
public class ContractDetailsImpactWebappFragment extends ContractDetailsWebappFragment<ImpactSubscription> {



   @Override public ImpactSubscription newSubscriptionInstance(final BaseSubscription.SubscriptionKey key,
      final WebAppParams initData) {
      return new ImpactSubscription(key, initData);
   }



   @Override public String loggerName() {
      return "ContractDetailsImpactWebappFragment";
   }

   @Override public void onAccountChanged(final Account profile) {
      // No subscription is created here; a missing one is only logged.
      ImpactSubscription subs = getSubscription();
      if (subs != null) {
         subs.resubscribe();
      } else {
         logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
      }
   }

}
