/*
 * Builds the JSON handshake message, with T set to "HS", optional V and RI, and a P object holding
 * MID, the subclass fields from fillPayload, optional TI tab ids and an STN object parsed from the
 * json argument. The request id is drawn once at construction, so repeated builds of one payload
 * carry the same RI. Any JSONException, including a json argument that is not a valid object,
 * makes buildMessage return null.
 */
package webdriver;

import fix.message.ApiMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class HandshakePayload {
	public final String version;
	public final String mid;
	public final String requestId;

	public HandshakePayload(String version, String mid) {
		this.version = version;
		this.mid = mid;
		requestId = ApiMessage.nextRequestId();
	}

	public String buildMessage(String json) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("T", "HS");
			if (version != null) {
				jsonObject.put("V", version);
			}
			if (!CoreUtils.isEmpty(requestId)) {
				jsonObject.put("RI", requestId);
			}
			JSONObject payload = new JSONObject();
			if (mid != null) {
				payload.put("MID", mid);
			}

			// Runs after MID is set and before TI and STN, so a subclass key named MID overwrites
			// it, and keys named TI or STN are overwritten in turn.
			fillPayload(payload);

			JSONArray tabIds = getTabIds();
			if (tabIds != null) {
				payload.put("TI", tabIds);
			}
			if (CoreUtils.isNotEmpty(json)) {
				payload.put("STN", new JSONObject(json));
			}
			jsonObject.put("P", payload);
		} catch (JSONException e) {
			MessageUtils.logWithFlag("Error creating handshake payload: " + e.getMessage(), true);
			return null;
		}
		return jsonObject.toString();
	}

	public abstract void fillPayload(JSONObject jsonObject) throws JSONException;

	/**
	 * The default of null leaves TI out of the payload.
	 */
	public JSONArray getTabIds() {
		return null;
	}
}
