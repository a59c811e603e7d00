/*
 * The native web fragment form of the same app, which builds the same SolvaLixWebAppUrlLogic as
 * SolvaLixWebAppSubscription and passes itself as the activity host.
 */
package app.solvalix;

import webapp.nativebridge.BaseNativeWebFragment;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

/**
 * Fin Lens web app subscription on the native web fragment
 */
public class SolvaLixWebAppSubscriptionBase extends BaseNativeWebFragment {

    public SolvaLixWebAppSubscriptionBase(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        super(subscriptionKey, params);

    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new SolvaLixWebAppUrlLogic(this, getWebAppParams());
    }
}
