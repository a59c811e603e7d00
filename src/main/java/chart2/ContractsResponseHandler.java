/*
 * Turns a contracts reply into calls on a ContractsListener. If the SUCCESS field is present and
 * false, process reports an error with TEXT as the message. Otherwise parseContracts reads the
 * JSON_DATA field, builds one StrikeContracts per entry of its contracts array and passes the list
 * on together with the currency value. Blank JSON or a parse failure is logged and reported
 * through onError instead.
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

public class ContractsResponseHandler implements ResponseHandler {

    public final ContractsListener listener;

    public ContractsResponseHandler(ContractsListener listener) {
        this.listener = listener;
    }

    @Override
    public void process(ActionContext ac) {
        SettingsStore ss = ac.getSettingsStore();
        // A reply without any SUCCESS field is treated as data, not as an error.
        if (FieldTags.SUCCESS.has(ss) && !FieldTags.SUCCESS.isTrue(ss)) {
            listener.onError(FieldTags.TEXT.get(ss));
        } else {
            parseContracts(ss);
        }
    }

    public final void parseContracts(SettingsStore ss) {
        String json = FieldTags.JSON_DATA.get(ss);
        if (CoreUtils.isNotBlank(json)) {
            try {
                JSONObject data = new JSONObject(json);
                // optString does not fail when currency is absent. This value is what the listener
                // receives as its underlyingPrice argument.
                String currency = data.optString("currency");

                List<StrikeContracts> contracts = new ArrayList<>();
                // getJSONArray throws when contracts is missing or is not an array, which ends in
                // the catch and onError. A missing strike, call or put field does not fail.
                JSONArray contractsArray = data.getJSONArray("contracts");
                for (int i = 0; i < contractsArray.length(); ++i) {
                    JSONObject object = contractsArray.getJSONObject(i);
                    String strike = object.optString("strike");
                    String call = object.optString("call");
                    String put = object.optString("put");
                    contracts.add(new StrikeContracts(strike, call, put));
                }

                listener.onContracts(currency, contracts);
            } catch (JSONException e) {
                MessageUtils.logErrorWithCause("contracts json parse error: " + e, e);
                listener.onError("contracts loading error");
            }
        } else {
            MessageUtils.logError("no json in response");
            listener.onError("empty data");
        }
    }
}
