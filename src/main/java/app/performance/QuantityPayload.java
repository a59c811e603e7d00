/*
 * Builds the handshake payload that adds a quantity to the base custom payload.
 */
package app.performance;

import org.json.JSONException;
import org.json.JSONObject;

import webapp.section.CustomExtraPayload;

public class QuantityPayload extends CustomExtraPayload {

    public final int quantity;

    public QuantityPayload(String name, int quantity) {
        super("1", name);
        this.quantity = quantity;
    }

    @Override
    public void fillPayload(JSONObject json) throws JSONException {
        super.fillPayload(json);
        // A quantity of 0 adds nothing. Any other value, negative ones included, adds a PRF
        // object; quantity 5 gives "PRF": {"QTY": 5}.
        if (quantity != 0) {
            JSONObject dataJson = new JSONObject();
            dataJson.put("QTY", quantity);
            json.put("PRF", dataJson);
        }
    }
}
