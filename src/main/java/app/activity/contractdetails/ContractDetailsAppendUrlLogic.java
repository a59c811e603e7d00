/*
 * Works as ContractDetailsUrlLogic except that urlParamInjectMethod is APPEND instead of REPLACE;
 * init parameters are still replaced.
 */
package app.activity.contractdetails;

import app.activity.webdriver.ActivityHost;
import app.shared.web.WebAppParams;

public class ContractDetailsAppendUrlLogic extends ContractDetailsUrlLogic
{
    public ContractDetailsAppendUrlLogic(WebAppParams webAppParams, ActivityHost activityRef) {
        super(webAppParams, activityRef);
    }

    @Override
    public UrlParamInjectMethod urlParamInjectMethod() {
        return UrlParamInjectMethod.APPEND;
    }
}
