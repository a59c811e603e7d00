/*
 * Drives the web page settings.html through the PRESETS command, sending the web app version, a
 * preset name and an include-disabled flag in its handshake. Both fields must be set through their
 * setters before getWebDrivenHandler runs, because it reads them at that point. Incoming messages
 * carry a type under "T" and a payload under "P". The payload is passed on as text except for type
 * "HS", and a "BT" message may also switch the selected decision maker.
 */
package app.activity.trades;

import android.app.Activity;

import text.CoreUtils;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import orders.DecisionMakers;

import org.json.JSONException;
import org.json.JSONObject;

import app.activity.base.BaseActivity;
import app.activity.webdriver.WebDrivenSubscription;
import app.shared.activity.base.BaseSubscription;
import shared.app.DefaultTradeAccountManager;

import utils.MessageUtils;

import webdriver.WebDrivenCommand;
import webdriver.HandshakePayload;

public class TradingSettingsSubscription extends WebDrivenSubscription {
    public String presetName;
    public boolean includeDisabled;

    public TradingSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void addExtras(final JSONObject stub, JSONObject credentials) throws JSONException {
        // The command argument is sent under key "V".
        stub.put("V", webAppVersion());
    }

    public List<String> getNativeActions() {
        return Arrays.asList("NATIVE_BACK");
    }

    public void setPresetName(final String presetName) {
        this.presetName = presetName;
    }

    public void setIncludeDisabled(final boolean includeDisabled) {
        this.includeDisabled = includeDisabled;
    }

    public String getPageName() {
        return "settings.html";
    }

    @Override
    public HandshakePayload getWebDrivenHandler() {
        return new TradesRequest(webAppVersion(), this.presetName, this.includeDisabled);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PRESETS;
    }

    @Override
    public void onAttach(Activity activity) {
        // The default account, when one exists, is refreshed before the base attach runs.
        DefaultTradeAccountManager.getDefaultAccount()
                .ifPresent((Consumer<DefaultTradeAccountManager>) DefaultTradeAccountManager::refresh);
        super.onAttach(activity);
    }

    @Override
    public String preProcessReceivedData(JSONObject response) {
        try {
            // Both keys are required; if either is missing, the JSONException is logged and null
            // is returned.
            JSONObject data = response.getJSONObject("P");
            String type = response.getString("T");
            if (MessageUtils.hasExtLog()) {
                MessageUtils.logInfo(String.format(
                        "TradingSettingsSubscription.preProcessReceivedData: %s)"
                        , response));
            }
            // "BT" matches ignoring case, while "HS" must match exactly. A "BT" payload is still
            // returned as text after it is handled.
            if (MessageUtils.equalsIgnoreCaseSafe(type, "BT")) {
                handleResponse(data);
            } else if (CoreUtils.stringsEqual(type, "HS")) {
                data = null;
            }

            return data != null ? data.toString() : null;
        } catch (final JSONException e) {
            MessageUtils.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

    public final void handleResponse(final JSONObject data) {
        JSONObject response = data.optJSONObject("data");

        final String action = data.optString("action");
        // Only an "action" of "response" with a "data" object is acted on; an empty or missing
        // new_decision_maker leaves the current selection unchanged.
        if (response != null && CoreUtils.stringsEqual(action, "response")) {
            String newDecisionMaker = response.optString("new_decision_maker");
            if (CoreUtils.isNotEmpty(newDecisionMaker)) {
                DecisionMakers.INSTANCE.select(newDecisionMaker);
            }
        }
    }
}
