/*
 * Builds "u" messages whose sub type names the heartbeat kind: createDefault uses "H",
 * createHeartbeat uses "h", and createWithType takes any code, as HeartbeatMonitor does with "L",
 * "O" and "D". A non-empty identifier becomes the ID field; otherwise a default id is added.
 */
package app.misc;

import fix.message.ApiMessage;
import com.connection.connect.ConnectionMarker;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.AppState;
import utils.NetworkState;

public class HeartbeatMessage extends ApiMessage implements ConnectionMarker {

    public static HeartbeatMessage createDefault() {
        HeartbeatMessage ret = new HeartbeatMessage("H");
        ret.addDefaultId();
        return ret;
    }

    public static HeartbeatMessage createHeartbeat(String identifier) {
        return createWithType(identifier, "h");
    }

    /**
     * Flags typed messages other than "O" while the network state is not both connected and authenticated.
     */
    public boolean isFiltered() {
	    String type = FieldTags.SUB_TYPE.getString(this);
        NetworkState state = AppState.networkState;
        // Example: sub type "H" while connected but not authenticated gives true; "O" gives false
        // in every state; a message with no sub type gives false.
        return type != null && !"O".equals(type) &&
                !(state.isConnected() && state.isAuthenticated());
    }

    public static HeartbeatMessage createWithType(String identifier, String type) {
        HeartbeatMessage ret = new HeartbeatMessage(type);
        if (CoreUtils.isNotEmpty(identifier))
            ret.add(FieldTags.ID.value(identifier));
        else
            ret.addDefaultId();
        return ret;
    }

    public HeartbeatMessage(String type) {
        super("u");
	    add(FieldTags.SUB_TYPE.value(type));
    }
}
