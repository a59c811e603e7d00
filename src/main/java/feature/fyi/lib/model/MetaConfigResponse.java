package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * The reply to a meta configuration request: the notification types the service offers, parsed
 * like the user configuration (items of AxisLabel).
 */
public class MetaConfigResponse extends UserConfigResponse {
    public MetaConfigResponse(int ver, JSONObject data) {
        super(ver, data);
    }
}
