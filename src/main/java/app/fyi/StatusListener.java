package app.fyi;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

/**
 * Local FYI items kept beside the server's (intro notifications): ids it handles itself, the count
 * of its own pending items and the extra items it adds to a notification list.
 */
public interface StatusListener {

    /** True when the id is one of the local items: no server call is made for it. */
    boolean isIgnored(String id);

    /** Local items not yet read; added to the server's unread count. */
    int getPendingCount();

    /** The local items to show beside the given server notifications. */
    List<FYINotification> filterList(List<FYINotification> notifications);
}
