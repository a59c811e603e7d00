/*
 * Subscription for the news section. It fixes the relative URL to a news path with a conid
 * placeholder and supplies URL logic that uses the REPLACE inject method, requires SSO and reports
 * the section code CD. The conid comes from the value set by the news fragment, or else from the
 * conid string in the params.
 */
package sab.gt.impact.contractdetails3.sections.web;

import webapp.lens.DisclosureUrlLogic;

import app.contract2.ContractDescriptor;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public class NewsSubscription extends ContractDetailsWebappSubscription {

   /**
    * Null until setConId runs. Because it is public, it can also be written directly.
    */
   public Integer conId;

   public NewsSubscription(BaseSubscription.SubscriptionKey key,
      WebAppParams initData) {
      // initData must not be null, because setRelUrl is called on it before the base constructor
      // runs. The news fragment substitutes empty params for null.
      super(key, initData.setRelUrl("news/{conid}"));
   }

   @Override
   public RestWebAppUrlLogic createUrlLogic() {
      return new NewsUrlLogic(this, getWebAppParams());
   }

   public Integer getConId() {
      return conId;
   }

   public void setConId(int id) {
      conId = id;
   }

   @Override
   public String loggerName() {
      return "ContractDetailsNewsWebappSubscription";
   }

   public class NewsUrlLogic extends DisclosureUrlLogic {

      public NewsUrlLogic(ActivityHost host, WebAppParams p) {
         super(host, p);
      }

      @Override public String getSectionCode() {
         return "CD";
      }

      @Override public RestWebAppUrlLogic.UrlParamInjectMethod urlParamInjectMethod() {
         return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
      }

      @Override public boolean requiresSso() {
         return true;
      }

      @Override public boolean isSupported() {
         return true;
      }

      @Override public Integer getConid() {

         // NewsSubscription.this reads the outer field at call time, so an id set after this logic
         // was built is still used. For example, after setConId(42), getConid returns 42 whatever
         // the params hold.
         Integer id = NewsSubscription.this.conId;
         if (id != null) {
            return id;
         }
         WebAppParams p = NewsSubscription.this.webAppParams;
         // falls back to the conid parsed from the init data
         return p != null ? new ContractDescriptor(p.getConidExStr()).getConId() : null;
      }
   }
}
