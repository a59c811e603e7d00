/*
 * Builds the "G" message carrying the primary and notification hosts plus a default id;
 * ConnectLogic sends it through Control when hosts can't be resolved.
 */
package app.misc;

import fix.message.ApiMessage;
import com.connection.connect.ConnectionMarker;
import fix.tag.FieldTags;

public class LoginMessage extends ApiMessage implements ConnectionMarker {

    public static LoginMessage create(String primaryHost, String notificationHost) {
        LoginMessage ret = new LoginMessage();

        ret.add(FieldTags.PRIMARY_HOST.value(primaryHost));
        ret.add(FieldTags.NOTIFICATION_HOST.value(notificationHost));
        ret.addDefaultId();
        return ret;
    }

    public LoginMessage() {
        super("G");
    }
}
