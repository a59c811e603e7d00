/*
 * Callback for notification updates: count changes, clearing, a single notification with its
 * setting configurations, and loaded or updated lists.
 */
package app.fyi;

import feature.fyi.lib.model.FYINotification;
import fyi.config.FyiSettingConf;

import java.util.List;

public interface FyiCallback {

    void onCountChanged(int count);

    void onClear();

    void onNotification(FYINotification fyiNotification, List<FyiSettingConf> configs);

    void onListLoaded(List<FyiSettingConf> configs);

    void onListUpdated(List<FYINotification> notifications);
}
