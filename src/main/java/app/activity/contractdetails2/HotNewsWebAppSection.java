/*
 * Shows a contract-details section backed by a web app of type RestApi_SSO; it cannot be collapsed
 * and builds its content as soon as it is constructed. Its subscription, created by
 * newSubscription, supplies URL logic that marks the page as embedded and gives CD as its source
 * tag. When the content's visibility changes, the subscription shows the container of the section
 * with the prefixed lasthot id and shows or hides its own web view to match.
 */
package app.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;

import app.contract2.ContractDescription2;

import control.Record;

import app.performance.PerformanceDetailsWebViewWrapper;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionView;
import app.shared.persistent.CdSectionWrapperId;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import webdriver.WebAppType;

public class HotNewsWebAppSection extends RestWebAppSectionView {

    public HotNewsWebAppSection(CdSectionWrapperId sectionType, ViewGroup parent, ContractDetailsHost host, ContractDescription2 description, int layoutId) {
        super(sectionType, parent, host, description, layoutId);
        setCollapsible(false);
        ensureContent();
    }

    public void reload() {

    }

    public void onLayoutChanged(boolean straight) {

    }

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.RestApi_SSO;
    }

    public boolean hasUrl() {
        return true;
    }


    @Override
    public HotNewsWebAppSectionSubscription newSubscription(CdSectionWrapperId sectionType, boolean sectionType1, Record description2) {
        return new HotNewsWebAppSectionSubscription(sectionType, description2);
    }

    public static class HotNewsWebAppSectionSubscription extends RestWebAppSectionSubscription {

        public HotNewsWebAppSectionSubscription(CdSectionWrapperId sectionType, Record r) {
            super(sectionType, true, r);
        }

        /**
         * BaseUIUtil.updateVisibility gets true for the lasthot section's container whatever the
         * flag; only this section's own content view follows visible. getGui is cast to
         * PerformanceDetailsWebViewWrapper, and a null gui skips that step.
         */
        public void onContentVisibilityChanged(boolean visible) {
            ContractDetailsActivity2 activity = (ContractDetailsActivity2) activity();
            if (activity != null)
            {
                BaseCdSectionWrapper sectionGui = activity.getSection(CdSectionWrapperId.withR2Prefix("lasthot"));
                if (sectionGui != null)
                    BaseUIUtil.updateVisibility(sectionGui.getContainer(), true);
            }
            PerformanceDetailsWebViewWrapper containerGui = (PerformanceDetailsWebViewWrapper)getGui();
            if (containerGui != null)
                containerGui.contentView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public SectionUrlLogic createUrlLogic(WebAppParams webAppParams) {
            return new ContractDetailsHotNewsSection(webAppParams, this);
        }

        /**
         * Declared as an inner class, so each instance is tied to the subscription that passes
         * itself in as the ActivityHost.
         */
        public class ContractDetailsHotNewsSection extends SectionUrlLogic {

            public ContractDetailsHotNewsSection(WebAppParams params, ActivityHost host) {
                super(params, host);
            }

            @Override
            public boolean isEmbedded() {
                return true;
            }

            @Override
            public String getSourceTag() {
                return "CD";
            }
        }

        @Override
        public String loggerName() {
            return "HotNewsWebAppSectionSubscription";
        }
    }
}
