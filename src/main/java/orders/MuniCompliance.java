/*
 * Turns a JSON payload into a list of comparable quotes and three texts: compliance, prompt and
 * error. The static parse returns null for empty input; otherwise the constructor reads the
 * "comparables" array into ComparableQuote objects. Each quote holds quote strings and a map of
 * market-data values keyed by integer code, which getMdValue reads back. Parse failures are
 * logged, not thrown, so a caller can receive a partly filled object.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import control.Control;

import text.CoreUtils;

import utils.MessageUtils;

import fix.tag.FieldTags;

public class MuniCompliance {
    public final List comparables;
    public String compliance;
    public String prompt;
    public String error;

    public MuniCompliance(String payload) {
        // The list is created before any check, so getComparables returns an empty list rather
        // than null even when the payload is empty or invalid.
        this.comparables = new ArrayList();

        // With an empty payload the three texts stay null, whereas a parsed payload gives an empty
        // string for each missing key through optString.
        if (!CoreUtils.isNotEmpty(payload)) {
            MessageUtils.logError("JSON payload (7178) in OrderRulesResponse message is null. Cannot create Muni Compliance.");
            return;
        }
        try {
            JSONObject json = new JSONObject(payload);
            // The whole parsed JSON is logged only while Control.isGlobalPaused() is true.
            if (Control.isGlobalPaused()) {
                MessageUtils.logInfo("MuniCompliance<> json=" + json);
            }
            if (json.has("comparables")) {
                JSONArray comparablesJSONArray = json.getJSONArray("comparables");
                for (int i = 0, count = comparablesJSONArray.length(); i < count; i++) {
                    JSONObject comparableJSONObj = comparablesJSONArray.getJSONObject(i);
                    comparables.add(new ComparableQuote(comparableJSONObj));
                }
            }
            compliance = json.optString("compliance");
            prompt = json.optString("prompt");
            error = json.optString("error");
        } catch (JSONException e) {
            MessageUtils.logError("Could not parse json payload (7178) from OrderRulesResponse message.");
        }
    }

    public static MuniCompliance parse(String muniCompliance) {
        if (CoreUtils.isEmpty(muniCompliance)) {
            return null;
        }
        return new MuniCompliance(muniCompliance);
    }

    public List getComparables() {
        return comparables;
    }

    public String getCompliance() {
        return compliance;
    }

    public String getError() {
        return error;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Inner, non-static class, so each quote needs an enclosing MuniCompliance instance.
     */
    public class ComparableQuote {
        public final String conId;
        public final String last;
        public final String lastTradeDate;
        public final String lastYield;
        public final String price;
        public final String size;
        public final String yield;
        public final HashMap mdFields = new HashMap();

        public ComparableQuote(JSONObject json) throws JSONException {
            this.conId = json.optString("conidEx");
            this.last = json.optString("last");
            this.lastTradeDate = json.optString("last_trade_date");
            this.lastYield = json.optString("last_yield");
            this.price = json.optString("price");
            this.size = json.optString("size");
            this.yield = json.optString("yield");
            if (json.has("md_fields")) {
                JSONArray mdFieldsArray = json.getJSONArray("md_fields");
                for (int i = 0, count = mdFieldsArray.length(); i < count; i++) {
                    JSONObject mdFieldsJSONObj = mdFieldsArray.getJSONObject(i);
                    // Keys are the boxed "fix" integer, which optInt turns into 0 when absent;
                    // when a code repeats, the last value wins.
                    mdFields.put(mdFieldsJSONObj.optInt("fix"), mdFieldsJSONObj.optString("value"));
                }
            }
        }

        public String getConId() {
            return conId;
        }

        public String getLast() {
            return last;
        }

        public String getLastTradeDate() {
            return lastTradeDate;
        }

        public String getLastYield() {
            return lastYield;
        }

        public String getMdValue(FieldTags.ActionKey field) {
            if (field == null) {
                return null;
            }
            // The int code autoboxes to Integer and so matches the keys stored by the constructor;
            // an unknown code returns null.
            int fixCodeInt = field.getCode();
            return (String) mdFields.get(fixCodeInt);
        }

        public String getPrice() {
            return price;
        }

        public String getSize() {
            return size;
        }

        public String getYield() {
            return yield;
        }
    }
}
