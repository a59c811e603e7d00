/*
 * Handles the reply to saving a price-cap preset and reports the outcome with a toast; showToast
 * is also used by PriceCapPreset. A set_preset reply shows the server disclaimer, or a saved
 * message when there is none. An empty or missing action shows the server's error text or a
 * generic error, and any other action is only logged.
 */
package app.shared.activity.orders;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import app.command.ApiRequest;
import app.compat.AndroidResources;
import app.config.AppServices;
import fix.tag.FieldTags;
import res.StringIds2;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;

public class PriceCapSaveCommand extends ApiRequest {

    /**
     * Toasts must be shown on the UI thread, so the call is posted through runOnUiOrPlatform and
     * uses the application services context rather than an activity.
     */
    public static void showToast(String response, int toastLength) {
        BaseUIUtil.runOnUiOrPlatform(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppServices.getInstance().getServices(), response, toastLength).show();
            }
        });

    }

    @Override
    public void failWithMessage(String response) {
        MessageUtils.logError(response);
        showToast(response, Toast.LENGTH_LONG);
    }

    @Override
    public void dispatch(ActionContext response) {
        String bodyStr = FieldTags.JSON_PAYLOAD.decode(response.getBody());
        try {
            JSONObject jo = new JSONObject(bodyStr);
            String action = jo.optString("action");
            if(CoreUtils.stringsEqual(action, "set_preset")) {
                JSONObject data = jo.optJSONObject("data");
                if(data != null) {
                    String disclaimer = data.optString("disclaimer");
                    // The duration also decides which text is shown: a non-empty disclaimer is
                    // shown long, otherwise the saved message is shown short. E.g. data
                    // {"disclaimer":""} gives the saved message with LENGTH_SHORT.
                    int duration = Toast.LENGTH_SHORT;
                    if(CoreUtils.isNotEmpty(disclaimer))
                        duration = Toast.LENGTH_LONG;
                    String toastText = (duration == Toast.LENGTH_LONG ? disclaimer : AndroidResources.getString(StringIds2.price_cap_preset_saved));
                    showToast(toastText, duration);
                } else {
                    showToast(AndroidResources.getString(StringIds2.price_cap_preset_saved), Toast.LENGTH_SHORT);
                }
            } else if(action.isEmpty()) {
                JSONObject data = jo.getJSONObject("data");
                String error = null;
                if (data != null) {
                    error = data.getString("disclaimer");
                }

                MessageUtils.logError("PriceCapSavePresetCommand: Server could not process JSON string");
                // Falls back to the generic error string when the disclaimer has no text.
                showToast(!CoreUtils.hasText(error) ? AndroidResources.getString(StringIds2.price_cap_preset_error) : error, Toast.LENGTH_LONG);
            } else {
                MessageUtils.logError("PriceCapSavePresetCommand: malformed server response. Invalid action: " + action);
            }
        } catch (JSONException e) {
            // Unparseable bodies, and a missing data or disclaimer in the error branch, end here
            // with a short generic error toast.
            MessageUtils.logErrorWithCause("Error processing MidPrice save preset response json: " + e.getMessage(), e);
            showToast(AndroidResources.getString(StringIds2.price_cap_preset_error), Toast.LENGTH_SHORT);
        }
    }

}
