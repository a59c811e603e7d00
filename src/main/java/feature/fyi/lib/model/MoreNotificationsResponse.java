/*
 * Item list reply whose items are each parsed as NotificationDetails, tagged with this message's
 * getVersion value.
 */
package feature.fyi.lib.model;

import org.json.JSONObject;

/**
 * Response to a more notification request.
 */
public class MoreNotificationsResponse extends ItemListMessage {
    public MoreNotificationsResponse(int total, final JSONObject response) {
        super(total, response);
    }

    @Override
    public NotificationData parseItem(final JSONObject response) {
        return new NotificationDetails(getVersion(), response);
    }
}
