/*
 * Provides a REST web app subscription for the post-trade view that asks to be unsubscribed when
 * the connection drops. It creates its URL logic from the subscription's raw params, bound to the
 * POST_TRADE web app type and to this subscription.
 */
package app.posttrade;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;

import webdriver.RestWebAppType;

public class PostTradeSubscription extends RestWebAppSubscription {

    public PostTradeSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params) {
        super(key, params);
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new PostTradeUrlLogic(getRawParams());
    }

    /**
     * An inner class, so its constructor can hand the enclosing subscription to the superclass
     * through PostTradeSubscription.this.
     */
    public class PostTradeUrlLogic extends RestWebAppInitDataLogic {

        public PostTradeUrlLogic(WebAppParams params) {
            super(PostTradeSubscription.this, RestWebAppType.POST_TRADE, params);
        }

        /**
         * The contract of the init data; null when no params were given, so callers must handle a
         * missing one.
         */
        @Override
        public Integer getConid() {
            // Copies the init data into a local so that the null check and the getConid call use
            // the same reference.
            WebAppParams params = webappInitData;
            return params != null ? params.getConid() : null;
        }

    }
}
