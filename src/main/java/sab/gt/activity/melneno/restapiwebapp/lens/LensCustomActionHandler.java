/*
 * Intercepts named custom actions sent by a web app before default subscription handling.
 * handleUrlLocally is checked first, and a true result skips everything else. "ia-url-open" starts
 * IAPortfolioActivity for the URL in data.url. "manage_ia_model" opens invest for data.model and
 * then runs default processing. Other names go straight to the superclass. Each missing piece is
 * logged rather than thrown.
 */
package sab.gt.activity.melneno.restapiwebapp.lens;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppSubscription;
import sab.gt.impact.explore.iaportfolio.IAPortfolioActivity;
import app.ia.IAPortfolioUtils;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import text.CoreUtils;

public abstract class LensCustomActionHandler extends RestWebAppSubscription {

    public LensCustomActionHandler(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        super(subscriptionKey, webAppParams);
    }

    @Override
    public String processUrl(JSONObject actionDataJson, String urlToProcess) throws JSONException {
        // Remains null when the action is handled locally, for ia-url-open, and on every logged
        // failure.
        String resultUrl = null;
        if (handleUrlLocally(urlToProcess)) {
            // do nothing
        } else if ("ia-url-open".equals(urlToProcess)) {
            // optJSONObject yields null both when "data" is absent and when it is not an object.
            JSONObject dataJson = actionDataJson.optJSONObject("data");
            if (dataJson == null) {
                logger().err(".preProcessCustomSentData can't process action ia-url-open. No data found in JSON");
            } else {
                // optString returns an empty string for a missing key, so the isEmpty check covers
                // both an absent and a blank URL.
                String iaUrl = dataJson.optString("url");
                if (CoreUtils.isEmpty(iaUrl)) {
                    logger().err(".preProcessCustomSentData can't process action ia-url-open. URL was not found");
                } else {
                    Activity activity = activity();
                    if (activity == null) {
                        logger().err(".preProcessCustomSentData can't process action ia-url-open. Activity was not found");
                    } else {
                        Intent intent = new Intent(activity, IAPortfolioActivity.class);
                        // The target activity reads its page from this extra, as WebAppParams
                        // whose base URL is the supplied iaUrl.
                        intent.putExtra("sab.gt.activity.webapp.url.data", new WebAppParams().setBaseUrl(iaUrl));
                        activity.startActivity(intent);
                    }
                }
            }
        } else if ("manage_ia_model".equals(urlToProcess)) {
            JSONObject dataJson = actionDataJson.optJSONObject("data");
            if (dataJson == null) {
                logger().err(".preProcessCustomSentData can't process action manage_ia_model. No data found in JSON");
            } else {
                String modelId = dataJson.optString("model");
                if (CoreUtils.isEmpty(modelId)) {
                    logger().err(".preProcessCustomSentData can't process action manage_ia_model. Model id was not found");
                } else {
                    IAPortfolioUtils.openInvest(modelId);
                    // Unlike ia-url-open, default processing still runs after openInvest, so this
                    // branch can return a URL.
                    resultUrl = super.processUrl(actionDataJson, urlToProcess);
                }
            }
        } else {
            resultUrl = super.processUrl(actionDataJson, urlToProcess);
        }
        return resultUrl;
    }
}
