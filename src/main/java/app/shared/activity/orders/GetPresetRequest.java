package app.shared.activity.orders;

import fix.tag.FieldTags;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import text.CoreUtils;

public class GetPresetRequest extends ApRequestBase {
    /**
     * {"data":{"order_side":"B","group_id":"primary","product_id":6,"fields":["price_cap_primary"]},"action":"get_preset"}
     *
     * @param productId product to request the preset for
     * @param side order side
     * @throws JSONException
     */
    public GetPresetRequest(int productId, char side) throws JSONException {
        // Must run before setPayload() below.
        init();

        JSONObject cmd = new JSONObject();
        cmd.put("action", "get_preset");
        JSONObject data = new JSONObject();
        data.put("order_side", String.valueOf(side));
        // product_id is written only when isZeroOrMaxInt() returns false for it; otherwise the key is
        // left out.
        if (!CoreUtils.isZeroOrMaxInt(productId)) {
            data.put("product_id", productId);
        }
        data.put("group_id", "primary");
        JSONArray fields = new JSONArray();
        fields.put("price_cap_primary");
        data.put("fields", fields);
        cmd.put("data", data);
        // The payload is the whole command serialized to JSON text and encoded as the JSON request
        // field.
        this.setPayload(FieldTags.JSON_REQUEST.encode(cmd.toString()));
    }
}
