/*
 * URL logic for ShowButtonsSubscription: it builds the base web-app URL, then appends the
 * subscription's showbuttons parameter with the value Boolean.TRUE.
 */
package app.activity.contractdetails2;

import app.activity.webdriver.ActivityHost;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.web.WebAppParams;
import ssoserver.RestWebAppSsoParamsMgr;
import utils.UrlParams;

public class ShowButtonsSubscriptionCallback extends RestWebAppSectionSubscription.SectionUrlLogic {
    public final CalendarSubscriptionSection.ShowButtonsSubscription subscription;

    public ShowButtonsSubscriptionCallback(CalendarSubscriptionSection.ShowButtonsSubscription outer, WebAppParams params, ActivityHost host) {
        // SectionUrlLogic is an inner class of RestWebAppSectionSubscription, so the subscription
        // is supplied as its enclosing instance through outer.super.
        outer.super(params, host);
        this.subscription = outer;
    }

    public boolean shouldAppendShowButtons() {
        return true;
    }

    @Override
    public StringBuilder buildUrl(RestWebAppSsoParamsMgr.SsoParams params) throws RestWebAppUrlLogic.URLComposeException {
        // Any exception from the base builder propagates before the parameter is added.
        StringBuilder url = super.buildUrl(params);
        UrlParams.addParam(url, CalendarSubscriptionSection.ShowButtonsSubscription.getShowButtonsKey(), Boolean.TRUE);
        return url;
    }
}
