package sab.gt.impact.contractdetails3.sections.web;

import account.Account;

import app.activity.contractdetails.ContractDetailsUrlLogic;
import app.activity.webdriver.WebAppHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public class ImpactSubscription extends ContractDetailsWebappSubscription {

   public ImpactSubscription(final BaseSubscription.SubscriptionKey key, final WebAppParams initData) {
      super(key, initData);
   }

   @Override
   public RestWebAppUrlLogic createUrlLogic() {
      // This URL logic marks the webapp unsupported and uses the fixed "unsupported" account
      // segment.
      return new UnsupportedUrlLogic(webAppParams, this);
   }

   public static class UnsupportedUrlLogic extends ContractDetailsUrlLogic {

      public UnsupportedUrlLogic(WebAppParams p, WebAppHost h) {
         super(p, h);
      }

      @Override
      public String getAccountSegment(Account profile) {
         return "unsupported";
      }

      @Override public boolean isUnsupported() {
         return true;
      }
   }
}
