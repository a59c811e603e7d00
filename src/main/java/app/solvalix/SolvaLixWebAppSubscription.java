/*
 * A Lens web app subscription whose URL logic targets the FIN_LENS app. When the screen's display
 * rules carry the OPENED_FROM_CD flag and an incoming message names the same conidEx as the
 * activity's "sab.gt.activity.conidExchange" intent extra, it finishes the activity and drops the
 * message. All other messages go to the superclass.
 */
package app.solvalix;

import android.app.Activity;

import account.Account;
import webapp.lens.ImpLensSubscription;
import org.json.JSONObject;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.OpenedFromCdFlag;
import app.shared.web.WebAppParams;
import app.shared.web.WebPageFlag;
import text.CoreUtils;

/**
 * Fin Lens web app subscription
 */
public class SolvaLixWebAppSubscription extends ImpLensSubscription {

    public SolvaLixWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params, Account account) {
        super(subscriptionKey, params, account);
    }

    @Override
    public void onWebAppMessage(String type, JSONObject message) {
        // A null message skips the check and is always forwarded.
        boolean notify = true;
        if (null != message) {
            // optString returns "" when the key is absent, so a message without conidEx is
            // compared as an empty string.
            String conidEx = message.optString("conidEx");
            WebAppParams params = getRawParams();
            if (params != null && WebPageFlag.containsFlag(OpenedFromCdFlag.OPENED_FROM_CD, params.getDisplayRules())) {
                // Message for the contract the screen was opened with: close the screen instead of passing it on
                Activity activity = activity();
                if (activity != null && CoreUtils.stringsEqual(conidEx, activity.getIntent().getStringExtra("sab.gt.activity.conidExchange"))) {
                    activity.finish();
                    // The message is not forwarded because the screen is closing.
                    notify = false;
                }
            }
        }
        if (notify) {
            super.onWebAppMessage(type, message);
        }
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new SolvaLixWebAppUrlLogic(this, getWebAppParams());
    }

    @Override
    public String loggerName() {
        return "SolvaLixWebAppSubscription";
    }
}
