/*
 * Receives the list reply from FYIManager.receiveNotification. It passes the configs on so the
 * setting for the held notification's type is flipped. Errors are only logged, and the done count
 * is ignored.
 */
package app.fyi;

import com.raltara.ApiSession;
import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

import utils.MessageUtils;

public class NotificationRefreshCallback implements ApiSession {
    public final FYINotification notification;
    public final FYIManager manager;

    public NotificationRefreshCallback(FYIManager manager, FYINotification notification) {
        this.manager = manager;
        this.notification = notification;
    }

    @Override
    public void onResult(int count, List<FyiSettingConf> configs) {
        // This starts another engine request through processNotificationUpdate, and does nothing
        // if the engine is gone.
        FYIManager.handleNotification(manager, notification, configs);
    }

    @Override
    public void onError(String error) {
        MessageUtils.logError(error);
    }

    @Override
    public void onDone(int count) {
    }
}
