/*
 * Plugs a news section into the REST web-app section view. The wrapper creates a
 * NewsWebAppSectionSubscription, and that subscription creates URL logic which reports section
 * code "CD" and contract-details scope. The base classes run the web app, and this file supplies
 * only these factory and identity overrides.
 */
package app.activity.contractdetails2;

import android.view.ViewGroup;

import app.contract2.ContractDescription2;

import control.Record;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionView;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.web.WebAppParams;

public class NewsWebAppSectionWrapper extends RestWebAppSectionView {

    public NewsWebAppSectionWrapper(CdSectionWrapperId sectionId,
                                    ViewGroup container,
                                    ContractDetailsHost host,
                                    ContractDescription2 quote,
                                    int captionResId) {
        super(sectionId, container, host, quote, captionResId);
    }

    @Override
    public NewsWebAppSectionSubscription newSubscription(CdSectionWrapperId sectionId,
                                                          boolean compact,
                                                          Record record) {
        // Builds a new subscription on each call from the given section id, compact flag and
        // record.
        return new NewsWebAppSectionSubscription(sectionId, compact, record);
    }

    public static class NewsWebAppSectionSubscription extends RestWebAppSectionSubscription {
        public NewsWebAppSectionSubscription(CdSectionWrapperId sectionId, boolean compact, Record record) {
            super(sectionId, compact, record);
        }

        @Override
        public SectionUrlLogic createUrlLogic(WebAppParams params) {
            // Passes this subscription as the ActivityHost argument, so the subscription itself
            // serves as host for its URL logic.
            return new CdSectionSubscription(params, this);
        }

        @Override
        public String loggerName() {
            // Fixed name used to label this subscription's log output.
            return "NewsWebAppSectionSubscription";
        }

        /**
         * An inner, non-static class, so each URL-logic object is bound to the subscription that
         * created it.
         */
        public class CdSectionSubscription extends SectionUrlLogic {
            public CdSectionSubscription(WebAppParams body,
                                         ActivityHost activityHost) {
                super(body, activityHost);
            }

            @Override
            public String getSectionCode() {
                // Every news section reports the same fixed code here, whatever its id.
                return "CD";
            }

            @Override
            public boolean isContractDetailsScope() {
                // Always reports contract-details scope for this URL logic.
                return true;
            }
        }
    }
}
