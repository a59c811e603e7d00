/*
 * Holds a price-cap preset parsed from a get_preset JSON reply: its name, the primary cap as an
 * OrderFieldPair, and option lists per dependent field. fromResponse decodes the reply body and
 * hands it to fromJson. fromJson builds a preset, or logs and returns null on error replies, other
 * actions and parse failures. The modifier and primary lists in dependencies back
 * formatWithModifier and formatWithPrimary.
 */
package app.shared.activity.orders;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fix.tag.FieldTags;
import text.CoreUtils;
import utils.LabelValue;
import utils.MessageUtils;
import fix.message.ActionContext;

public class PriceCapPreset extends ApRequestBase {

    public String presetName;
    public OrderFieldPair priceCap;

    /**
     * Maps a dependency name to its LabelValue list. The map is empty and immutable when the reply
     * lists no dependencies, so the list getters then return null.
     */
    public Map dependencies;

    public PriceCapPreset(String presetName, String primary, String primaryExtra, String modifier, Map dependencies) {
        this.presetName = presetName;
        this.dependencies = dependencies;
        priceCap = new OrderFieldPair(primary, primaryExtra, modifier);
    }

    public static PriceCapPreset fromResponse(ActionContext actionContext) {
        String json = FieldTags.JSON_PAYLOAD.decode(actionContext.getBody());
        return fromJson(json);
    }

    /**
     * Expected shape: data.name, data.fields_data.fields.price_cap_primary with value, extra_value
     * and modifier, and data.dependencies as an array of objects, each with name and values. Any
     * missing key throws JSONException, which is logged and yields null.
     */
    public static PriceCapPreset fromJson(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // optString returns "" rather than null for a missing key, so an empty action
            // marks an error reply.
            String action = jo.optString("action");
            if(CoreUtils.stringsEqual(action, "get_preset")) {
                JSONObject dataObj = jo.getJSONObject("data");
                String presetName = dataObj.getString("name");
                JSONObject fieldsDataObj = dataObj.getJSONObject("fields_data");
                JSONObject fieldsObj = fieldsDataObj.getJSONObject("fields");
                JSONObject priceObj = fieldsObj.getJSONObject("price_cap_primary");
                String primary = priceObj.getString("value");
                String primaryExtra = priceObj.getString("extra_value");
                String modifier = priceObj.getString("modifier");

                Map<String, List<LabelValue>> dependencies = Collections.emptyMap();
                JSONArray dependsArr = dataObj.getJSONArray("dependencies");
                // A later dependency with the same name replaces the earlier one's options.
                if(dependsArr.length() > 0) {
                    dependencies = new HashMap<>();
                    for(int i = 0; i < dependsArr.length(); i++) {
                        JSONObject dependency = (JSONObject) dependsArr.get(i);
                        JSONArray arr = dependency.getJSONArray("values");
                        List<LabelValue> options = new ArrayList<>();
                        for(int j = 0; j < arr.length(); j++) {
                            JSONObject optionJson = (JSONObject) arr.get(j);
                            LabelValue opt = new LabelValue(optionJson);
                            options.add(opt);
                        }
                        dependencies.put(dependency.getString("name"), options);
                    }
                }

                return new PriceCapPreset(presetName, primary, primaryExtra, modifier, dependencies);
            } else if(action.isEmpty()) {
                JSONObject data = jo.getJSONObject("data");
                String error = data.getString("disclaimer");
                MessageUtils.logError("PriceCapGetPresetResponse: Server could not process JSON string");
                // The server's disclaimer text is shown to the user as the error message, on the
                // UI thread (the reply comes on the dispatcher's thread).
                PriceCapSaveCommand.showToast(error, Toast.LENGTH_SHORT);
            } else {
                MessageUtils.logError("PriceCapGetPresetResponse: Malformed server response. Invalid action received: " + action);
            }
        } catch (JSONException e) {
            MessageUtils.logErrorWithCause("Could not parse PriceCapGetPresetResponse: " + e.getMessage(), e);
        }

        // Reached for every reply that is not a usable get_preset, so callers must handle null.
        return null;
    }

    public String getValue() {
        return priceCap.getValue();
    }

    public String getExtraValue() {
        return priceCap.getExtra();
    }

    public String getModifier() {
        return priceCap.getLabel();
    }

    public OrderFieldPair getPriceCap() {
        return this.priceCap;
    }

    /**
     * Looks the modifier up in the modifier options; when the reply had none, the list passed is
     * null.
     */
    public String formatWithModifier(String modifier) {
        return LabelValue.findValue(modifier, getModifierList());
    }

    public String formatWithPrimary(String primaryCap) {
        return LabelValue.findValue(primaryCap, getPrimaryList());
    }

    /**
     * Returns null when the reply had no dependency named modifier.
     */
    public List getModifierList() {
        return (List) dependencies.get("modifier");
    }

    public List getPrimaryList() {
        return (List) dependencies.get("price_cap_primary");
    }

    public void setPriceCap(OrderFieldPair priceCap) {
        this.priceCap = priceCap;
    }
}
