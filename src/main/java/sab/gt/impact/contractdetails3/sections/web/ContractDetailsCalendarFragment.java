/*
 * Calendar section of the contract details screen, shown by a web app. It supplies its own
 * subscription type, whose URL logic is a ContractDetailsAppendUrlLogic built from the
 * subscription's web app params. On an account change it asks the existing subscription to
 * resubscribe, and it logs an error when there is none.
 */
package sab.gt.impact.contractdetails3.sections.web;

import account.Account;

import app.activity.contractdetails.ContractDetailsAppendUrlLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

/**
 * The implementation of webapp-driven contract details calendar section.
 */
public class ContractDetailsCalendarFragment extends ContractDetailsWebappFragment<ContractDetailsCalendarFragment.CalendarSubscription> {



   @Override public CalendarSubscription newSubscriptionInstance(final BaseSubscription.SubscriptionKey key,
      final WebAppParams initData) {
      return new CalendarSubscription(key, initData);
   }



   @Override public String loggerName() {
      return "ContractDetailsCalendarFragment";
   }

   @Override public void onAccountChanged(final Account profile) {
      // Uses only the existing subscription. When there is none, the account change is logged and
      // otherwise ignored.
      CalendarSubscription sub = getSubscription();
      if (sub != null) {
         sub.resubscribe();
      } else {
         logger().err(".onAccountChanged can't resubscribe. Subscription was not found");
      }
   }

   public static class CalendarSubscription extends ContractDetailsWebappSubscription {

      public CalendarSubscription(final BaseSubscription.SubscriptionKey key,
         final WebAppParams initData) {
         super(key, initData);
      }

      @Override
      public RestWebAppUrlLogic createUrlLogic() {
         // Uses the append-style URL logic in place of the inherited ContractDetailsUrlLogic.
         return new ContractDetailsAppendUrlLogic(webAppParams, this);
      }

      @Override public String loggerName() {
         return "ContractDetails3CalendarSubscription";
      }


   }
}
