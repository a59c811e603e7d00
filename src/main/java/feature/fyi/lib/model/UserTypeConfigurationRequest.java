/*
 * Parses exactly as UserConfigResponse; it is a distinct type for the user-type configuration
 * callback.
 */
package feature.fyi.lib.model;

import org.json.JSONObject;

public class UserTypeConfigurationRequest extends UserConfigResponse {
    public UserTypeConfigurationRequest(int ver, JSONObject data) {
        super(ver, data);
    }
}
