/*
 * Subscription behind each web app section. It builds the default contract details URL logic,
 * opens a separate web app screen when a section's more link is used, and shows content only while
 * the host fragment is not hidden. openMoreUrl takes the base URL from the host section's config,
 * a conid parsed from the web app params and data from the host's record, then starts an activity
 * for result.
 */
package sab.gt.impact.contractdetails3.sections.web;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.contract2.ContractDescriptor;

import control.Record;

import app.activity.base.ActivityHost;
import app.activity.contractdetails.ContractDetailsUrlLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import sab.gt.activity.melneno.restapiwebapp.lens.LensCustomActionHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.RequestCodes;
import app.shared.web.WebAppParams;

import sab.gt.impact.contractdetails3.config.SectionConfig;
import sab.gt.impact.contractdetails3.sections.ContractDetailsSection;

/**
 * Webapp subscription for a section of the Contract Details View 3.0.
 *
 * @see ContractDetailsWebappFragment
 */
public class ContractDetailsWebappSubscription extends LensCustomActionHandler {


   public ContractDetailsWebappSubscription(BaseSubscription.SubscriptionKey key,
      WebAppParams initData) {
      super(key, initData);
   }

   @Override
   public RestWebAppUrlLogic createUrlLogic() {
      return new ContractDetailsUrlLogic(webAppParams, this);
   }

   public void openMoreUrl(String dataTitle) {
      // Returns quietly when there is no host, no activity from getActivityIfSafe, or the host is
      // not a ContractDetailsSection. Only missing config or missing params are logged.
      ActivityHost impactTab = getHost();
      if (impactTab == null) {
         return;
      }
      Activity a = impactTab.getActivityIfSafe();
      if (!(impactTab instanceof ContractDetailsSection) || a == null) {
         return;
      }

      SectionConfig d = ((ContractDetailsSection)impactTab).sectionData();
      if (d == null) {
         getLogger().err(".openMoreUrl can't open new container for webapp. Descriptor is null");
         return;
      }
      WebAppParams p = webAppParams;
      if (p == null) {
         getLogger().err(".openMoreUrl can't open new container for webapp. Init data is null");
         return;
      }

      // The conid is parsed from the conid string in the web app params, not taken from the
      // record.
      final Integer conid = new ContractDescriptor(p.getConidExStr()).getConId();
      final String baseUrl = d.getBaseUrl();
      Object[] logArgs = new Object[] { baseUrl, conid};
      Record r = ((ContractDetailsSection)impactTab).record();
      Intent i;
      getLogger().log(String.format(".openMoreUrl %s (%s)", logArgs));

      // Record-derived arguments are passed as null when the host section has no record yet. A
      // null intent is logged, and nothing is started.
      i = AppServices.getFullIntentProvider().createIntent(a, baseUrl, conid,
         r != null ? r.joinPersistent()  : null, 
         r != null ? r.getA0Array() : null, dataTitle, "CD", null
      );


      if (i == null) {
         getLogger().err(".openMoreUrl can't open new container for webapp. FUNDAMENTALS"
            + " webapp descriptor is missing.");
         return;
      }
      a.startActivityForResult(i, RequestCodes.OPEN_WEBAPP);

   }

   @Override public String loggerName() {
      return "ContractDetailsWebappSubscription";
   }

   @Override
   public boolean shouldShowContent() {
      // Content shows only when the base class allows it and a host exists whose fragment is not
      // hidden. With no host the result is false.
      if (!super.shouldShowContent()) {
         return false;
      }
      final ActivityHost host = getHost();
      if (host != null) {
         Fragment f = host.getFragment();
         return !f.isHidden();
      }
      return false;
   }
}
