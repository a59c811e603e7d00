/*
 * Receives the list reply requested by NotificationHandler.onNotification. It updates the stored
 * notification with the same id and then notifies listeners with the returned configs. Errors are
 * only logged, and the done count is ignored.
 */
package app.fyi;

import com.raltara.ApiSession;
import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

import utils.MessageUtils;

public class NotifyCallback implements ApiSession {
    public final NotificationHandler handler;
    public final FYINotification notification;

    public NotifyCallback(NotificationHandler handler, FYINotification notification) {
        this.handler = handler;
        this.notification = notification;
    }

    @Override
    public void onResult(int count, List<FyiSettingConf> configs) {
        // Nothing happens if no stored notification matches the id.
        FYIManager.refreshNotification(handler.manager, notification, configs);
    }

    @Override
    public void onError(String error) {
        MessageUtils.logError(error);
    }

    @Override
    public void onDone(int count) {
    }
}
