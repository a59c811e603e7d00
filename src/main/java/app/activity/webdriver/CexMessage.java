/*
 * Handshake payload carrying an optional CEX string; fillPayload adds the "CEX" key only when it
 * is non-null, otherwise the payload stays unchanged.
 */
package app.activity.webdriver;

import org.json.JSONException;
import org.json.JSONObject;

import webdriver.HandshakePayload;

public class CexMessage extends HandshakePayload {

    public final String cex;

    public CexMessage(String nativeAppName, String webAppName, String cex) {
        super (nativeAppName, webAppName);
        this.cex = cex;
    }

    @Override
    public void fillPayload(JSONObject payload) throws JSONException {
        if (cex != null) {
            payload.put("CEX", cex);
        }
    }
}
