package custom.preprocess;

import org.json.JSONException;
import org.json.JSONObject;

import control.Control;
import app.explore.ExploreJSONCommand;
import app.explore.IndustryDialectRequest;
import fix.message.ApiMessage;
import sab.gt.impact.explore.ExploreTopDialects;
import app.shared.activity.base.BaseSubscription;
import app.shared.web.WebAppParams;
import webapp.lens.CustomDataSubscription;

public class TopDialectsPreprocessor extends CustomDataSubscription {
    public TopDialectsPreprocessor(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams params) {
        super(subscriptionKey, params);
    }

    // For the top ESG action, requests the dialects of the sent industry before the data is passed on
    // (the web app's custom action hook, as ExploreWebApp.processUrl handles its actions).
    @Override
    public String processUrl(JSONObject chartData, String direction) {
        // Comparing from the constant side means a null direction does not throw and simply falls
        // through to the superclass call.
        if(ExploreTopDialects.TOP_ESG.actionName().equals(direction)) {
            // Without a host view (the consumer of the reply) the request is not sent and the reason is logged.
            if(hostView() != null) {
                try {
                    // getJSONObject throws JSONException when "data" is missing or not an object.
                    // optString returns an empty string rather than throwing when "industry" is
                    // absent.
                    String industry = chartData.getJSONObject("data").optString("industry");
                    ApiMessage request = new IndustryDialectRequest(industry, ExploreTopDialects.TOP_ESG);
                    // The command is tied to this subscription and to the request's id, so the
                    // reply is routed back here.
                    Control.getInstance().sendMessage(request, new ExploreJSONCommand(this, request.requestId(), ExploreTopDialects.TOP_ESG));
                } catch(JSONException e) {
                    logger().err(".preProcessCustomSentData() action " + direction + " was not processed due JSON exception: "+ e.getMessage());
                }
            } else {
                logger().err(".preProcessCustomSentData() action " + direction + " was not processed due consumer is not available");
            }
        }
        // Every direction reaches this line, including failed or skipped requests, so the chart
        // data is always passed on.
        return super.processUrl(chartData, direction);
    }
}
