/*
 * Turns an expirations reply into calls on an ExpirationsListener. An explicit false SUCCESS is
 * reported with TEXT as the message. Otherwise parseExpirations reads the JSON_DATA object: the
 * exchanges array, current_exchange, the expirations array and current_expiration. The current
 * expiration must be one of the parsed entries, or the whole reply is reported as an error. A
 * missing required field, blank JSON or a parse failure ends in onError rather than onExpirations.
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

public class ExpirationsResponseHandler implements ResponseHandler {

    public final ExpirationsListener listener;

    public ExpirationsResponseHandler(ExpirationsListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext ac) {
        SettingsStore ss = ac.getSettingsStore();
        if (FieldTags.SUCCESS.has(ss) && !FieldTags.SUCCESS.isTrue(ss)) {
            listener.onError(FieldTags.TEXT.get(ss));
        } else {
            parseExpirations(ss);
        }
    }

    public final void parseExpirations(SettingsStore ss) {
        String json = FieldTags.JSON_DATA.get(ss);
        if (CoreUtils.isNotBlank(json)) {
            try {
                JSONObject data = new JSONObject(json);

                List<String> exchanges = new ArrayList<>();
                JSONArray exchangeArray = data.getJSONArray("exchanges");
                for (int i = 0; i < exchangeArray.length(); ++i) {
                    // optString turns a non-string element into its string form rather than
                    // failing.
                    exchanges.add(exchangeArray.optString(i));
                }

                // getString throws when current_exchange is absent or not a string, which sends
                // the whole reply to the catch.
                String currentExchange = data.getString("current_exchange");

                List<ExpirationData> expirationData = new ArrayList<>();
                JSONArray expirationArray = data.getJSONArray("expirations");
                String currentId = null;
                // consecutive entries with the same id are added only once
                for (int i = 0; i < expirationArray.length(); ++i) {
                    JSONObject object = expirationArray.getJSONObject(i);
                    String id = object.optString("id");
                    // Only the previously kept id is compared. For example, ids A, A, B, A give
                    // the entries A, B, A.
                    if (!CoreUtils.stringsEqual(currentId, id)) {
                        String date = object.optString("date");
                        boolean regular = object.optBoolean("regular");
                        String tradingClass = object.optString("trading_class");
                        expirationData.add(new ExpirationData(id, date, regular, tradingClass));
                        currentId = id;
                    }
                }

                String currentExpirationId = data.getString("current_expiration");
                // The first entry whose id equals current_expiration is chosen. With no match the
                // listener gets onError, and it receives none of the parsed lists.
                ExpirationData currentExpiration = expirationData.stream().filter(expiration -> matchesExpiration(currentExpirationId, expiration)).findFirst().orElse(null);
                if (currentExpiration == null) {
                    MessageUtils.logError("current expiration was not found");
                    listener.onError("current expiration was not found");
                    return;
                }

                listener.onExpirations(exchanges, currentExchange, expirationData, currentExpiration);
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause("expirations json parse error: " + e, e);
                listener.onError("expirations loading error");
            }
        } else {
            MessageUtils.logError("no json in response");
            listener.onError("empty data");
        }
    }

    public static boolean matchesExpiration(String expiration, ExpirationData expirationData) {
        // Case-sensitive equality; expiration must not be null because it is the receiver of
        // equals.
        return expiration.equals(expirationData.getId());
    }
}
