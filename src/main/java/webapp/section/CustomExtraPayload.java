package webapp.section;

import org.json.JSONException;
import org.json.JSONObject;

import webdriver.HandshakePayload;

/**
 * Sends the string as-is in the CEX field of the handshake payload.
 */
public abstract class CustomExtraPayload extends HandshakePayload {

    public final String extraData;

    public CustomExtraPayload(String bridgeVersion, String extraData) {
        super(bridgeVersion, null);
        this.extraData = extraData;
    }

    @Override
    public void fillPayload(JSONObject payloadObject) throws JSONException {
        // extraData is put as it is, so a null value drops the CEX key under org.json put
        // semantics.
        payloadObject.put("CEX", extraData);
    }
}
