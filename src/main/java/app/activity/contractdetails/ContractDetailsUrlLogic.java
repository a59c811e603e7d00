package app.activity.contractdetails;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.web.WebAppParams;

import app.contract2.ContractDescriptor;

public class ContractDetailsUrlLogic extends RestWebAppUrlLogic
{
    /**
     * Needs a contract, and replaces URL parameters by default.
     */
    public ContractDetailsUrlLogic(WebAppParams webAppParams, ActivityHost activityRef) {
        super(webAppParams, activityRef);
    }

    @Override
    public boolean requiresContract()
    {
        return true;
    }

    @Override
    public UrlParamInjectMethod urlParamInjectMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public UrlParamInjectMethod initParamInjectMethod() {
        return UrlParamInjectMethod.REPLACE;
    }

    @Override
    public Integer getConid()
    {
        // Reads the conid from the init data's contract info; without init data it logs and
        // returns null.
        if (initData != null)
        {
            String contractInfo = initData.getConidExStr();
            return new ContractDescriptor(contractInfo).getConId();
        }
        logger.err("Webapp init data was not initialized");
        return null;
    }
}
