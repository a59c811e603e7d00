/*
 * Builds a set_preset request body whose fields_data.fields.price_cap_primary path matches what
 * PriceCapPreset.fromJson reads, and encodes it through FieldTags.JSON_PAYLOAD.
 */
package app.shared.activity.orders;

import org.json.JSONException;
import org.json.JSONObject;

import fix.tag.FieldTags;

public class PriceCapSetPresetRequest extends ApRequestBase {

    public PriceCapSetPresetRequest(OrderFieldPair priceCap, int productId, char orderSide) throws JSONException {
        initRequest();

        JSONObject parentObj = new JSONObject();
        parentObj.put("action", "set_preset");

        JSONObject dataObj = new JSONObject();
        // The side char is sent as a one-character string; group_id is always primary.
        dataObj.put("order_side", String.valueOf(orderSide));
        dataObj.put("product_id", productId);
        dataObj.put("group_id", "primary");

        JSONObject fieldsDataObj = new JSONObject();
        JSONObject fieldsObj = toJson(priceCap);
        fieldsDataObj.put("fields", fieldsObj);
        dataObj.put("fields_data", fieldsDataObj);

        parentObj.put("data", dataObj);

        String body = parentObj.toString();
        setBody(FieldTags.JSON_PAYLOAD.encode(body));
    }

    /**
     * Writes the pair's label, value and extra under the keys value, extra_value and modifier, in
     * that order.
     */
    public static JSONObject toJson(OrderFieldPair mpPrice) throws JSONException {
        JSONObject fieldsObj = new JSONObject();
        fieldsObj.put("value", mpPrice.getLabel());
        fieldsObj.put("extra_value", mpPrice.getValue());
        fieldsObj.put("modifier", mpPrice.getExtra());
        JSONObject json = new JSONObject();
        json.put("price_cap_primary", fieldsObj);
        return json;
    }

}
