package app.fyi;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

/**
 * Receives FYI notification events: count changes, clears, single notifications and list loads or
 * updates.
 */
public interface FyiCallback {

    void onCountChanged(int count);

    void onClear();

    void onNotification(FYINotification fyiNotification, List<String> acctIds);

    void onListLoaded(List<FYINotification> notifications);

    void onListUpdated(List<String> fyiIds);
}
