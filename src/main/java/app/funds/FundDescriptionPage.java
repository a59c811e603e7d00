/*
 * Declares the fund contract-details section as a web-view section. Its id and caption come from
 * CdSectionWrapperId.FUND, its layout is fund_description, and its content comes from the IServer
 * web app type.
 */
package app.funds;

import android.view.ViewGroup;

import app.activity.contractdetails2.BaseWebViewCdSectionWrapper;
import app.activity.contractdetails2.ContractDetailsHost;

import app.contract2.ContractDescription2;

import app.shared.persistent.CdSectionWrapperId;

import sab.gt.app.R;

import webdriver.WebAppType;

public class FundDescriptionPage extends BaseWebViewCdSectionWrapper {

    public FundDescriptionPage(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(CdSectionWrapperId.FUND.getSectionId(), container, host, contract, R.layout.fund_description,
            CdSectionWrapperId.FUND.getCaptionResId());
    }

    @Override
    public WebAppType webAppType() {
        return WebAppType.IServer;
    }

}
