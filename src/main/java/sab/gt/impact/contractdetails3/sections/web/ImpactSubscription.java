/*
 * Subscription for the impact section. It keeps the contract details behaviour but swaps in URL
 * logic whose isSupported returns false and whose account segment is a fixed string, instead of
 * the inherited ContractDetailsUrlLogic.
 */
package sab.gt.impact.contractdetails3.sections.web;

import account.Account;

import app.activity.contractdetails.ContractDetailsUrlLogic;
import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public class ImpactSubscription extends ContractDetailsWebappSubscription {

   public ImpactSubscription(final BaseSubscription.SubscriptionKey key, final WebAppParams initData) {
      super(key, initData);
   }

   @Override
   public RestWebAppUrlLogic createUrlLogic() {
      // Built from the same params and host as the parent's logic, and differs only in the
      // overrides below.
      return new UnsupportedUrlLogic(webAppParams, this);
   }

   public static class UnsupportedUrlLogic extends ContractDetailsUrlLogic {

      public UnsupportedUrlLogic(WebAppParams p, ActivityHost h) {
         super(p, h);
      }

      /** The account segment this logic's URLs carry (none is loaded: the web app is unsupported). */
      public String getAccountSegment(Account profile) {
         return "unsupported";
      }

      @Override public boolean isSupported() {
         return false;
      }
   }
}
