package app.activity.contractdetails;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.web.WebAppParams;
import ssoserver.RestWebAppSsoParamsMgr;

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

    /** A section's page is on unless the section is off by default. */
    @Override
    public boolean isEnabled() {
        return isEnabledByDefault();
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    /** The URL with the SSO, standard and init-data parameters, then the widget stage when the section takes widget parameters. */
    @Override
    public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return allowsWidgetParams() ? appendWidgetParams(ssoParams) : appendCustomizeParam(ssoParams);
    }

    /** Whether the section's page takes widget parameters (added by {@link #appendWidgetParams}). */
    public boolean allowsWidgetParams() {
        return false;
    }

    /** The composed URL; a section that takes widget parameters appends them to what this returns. */
    public StringBuilder appendWidgetParams(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return appendCustomizeParam(ssoParams);
    }

    /** The composed URL; a section whose page can be customized appends its parameter to what this returns. */
    public StringBuilder appendCustomizeParam(RestWebAppSsoParamsMgr.SsoParams ssoParams) throws URLComposeException {
        return super.composeURL(ssoParams);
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
