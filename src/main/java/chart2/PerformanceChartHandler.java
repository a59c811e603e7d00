/*
 * Parses a performance-chart reply into a list of ChartPoint values for an ExchangeListener.
 * process reports an error when the reply flags failure; otherwise parseSeries reads the JSON
 * series and passes the points, along with an optional target expiration, to onExchanges.
 */
package chart2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.command.ResponseHandler;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class PerformanceChartHandler implements ResponseHandler {

    public final ExchangeListener listener;

    public PerformanceChartHandler(ExchangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext reply) {
        SettingsStore store = reply.getSettings();
        // Failure is reported only when the result flag is present and false; a reply without the
        // flag goes on to parsing.
        if (FieldTags.RESULT_OK.has(store) && !FieldTags.RESULT_OK.getBoolean(store)) {
            listener.onError(FieldTags.ERROR_TEXT.getString(store));
        } else {
            parseSeries(store);
        }
    }

    public final void parseSeries(SettingsStore store) {
        String jsonString = FieldTags.SERIES_JSON.getString(store);
        if (!CoreUtils.isNotEmpty(jsonString)) {
            MessageUtils.logError("no json in response");
            listener.onError("empty data");
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            List<ChartPoint> points = new ArrayList<>();
            JSONArray series = json.getJSONArray("series");
            for (int i = 0; i < series.length(); i++) {
                JSONObject point = series.getJSONObject(i);
                if (point.has("y")) {
                    // optDouble returns NaN when x is absent, so such a point is still added.
                    double x = point.optDouble("x");
                    double y = point.optDouble("y");
                    points.add(new ChartPoint(x, y));
                } else {
                    // The null entry keeps list positions matching the series indices.
                    points.add(null);
                    MessageUtils.logWarning("PerformanceChart point without y value: " + point);
                }
            }

            String targetExpiration = json.optString("targetExpiration", null);
            listener.onExchanges(points, targetExpiration);
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("series json parse error: " + e, e);
            listener.onError("series loading error");
        }
    }
}
