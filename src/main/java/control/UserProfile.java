/*
 * Reads a JSON document whose required "user" object supplies a finish-application flag,
 * defaulting to false, and a region, defaulting to null; a missing "user" object or malformed text
 * throws JSONException.
 */
package control;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public final boolean canFinishApplication;
	public final String region;

	public UserProfile(String srcStr) throws JSONException{
        JSONObject root = new JSONObject(srcStr);
        JSONObject user = root.getJSONObject("user");
		canFinishApplication = user.optBoolean("canFinishApplication", false);
		region = user.optString("region", null);
	}

	public boolean canFinishApplication() {
        return canFinishApplication;
	}

	public String getRegion() {
		return region;
	}

	public String region() {
		return region;
	}
}
