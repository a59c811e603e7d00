/*
 * Builds the contract-details section wrapper for performance details. It passes the
 * PERFORMANCE_DETAILS section id, its caption resource and the performance_details layout to the
 * base web-view wrapper.
 */
package app.performance;

import android.view.ViewGroup;

import app.contract2.ContractDescription2;

import app.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import app.activity.contractdetails2.ContractDetailsHost;
import sab.gt.app.R;
import app.shared.persistent.CdSectionWrapperId;

import webdriver.WebAppType;

public class PerformanceDetailsPanel extends BaseWebViewCdSectionWrapper {

    public PerformanceDetailsPanel(
            ViewGroup parentView,
            ContractDetailsHost contractDetailsHost,
            ContractDescription2 contractDescription
    ) {
        super(
                CdSectionWrapperId.PERFORMANCE_DETAILS.getSectionId(),
                parentView,
                contractDetailsHost,
                contractDescription,
                R.layout.performance_details,
                CdSectionWrapperId.PERFORMANCE_DETAILS.getCaptionResId()
        );
    }

    @Override
    public WebAppType webAppType() {
        // The web app type is fixed to IServer for every instance of this panel.
        return WebAppType.IServer;
    }
}
