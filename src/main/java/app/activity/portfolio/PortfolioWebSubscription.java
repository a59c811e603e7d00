/*
 * Portfolio web app subscription at relative URL "portfolio" that uses disclosure URL logic. It
 * carries a one-shot refresh flag: requestRefresh sets it, and consumeRefreshRequest returns it
 * and clears it in one atomic step, so only one caller sees each request. Release clears the
 * current input before the superclass release runs.
 */
package app.activity.portfolio;

import java.util.concurrent.atomic.AtomicBoolean;

import webapp.lens.DisclosureUrlLogic;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

public class PortfolioWebSubscription extends RestWebAppSubscription {
    public final AtomicBoolean refreshRequested = new AtomicBoolean(false);

    public PortfolioWebSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params.setRelUrl("portfolio"));
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new DisclosureUrlLogic(this, getWebAppParams());
    }

    public boolean consumeRefreshRequest() {
        return refreshRequested.getAndSet(false);
    }

    public void requestRefresh() {
        refreshRequested.set(true);
    }

    @Override
    public void onRelease() {
        setCurrentInput(null);
        super.onRelease();
    }
}
