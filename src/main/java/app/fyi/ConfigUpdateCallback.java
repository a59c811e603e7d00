/*
 * Completes the flip of one setting that FYIManager.updateNotificationSetting sent to the server.
 * Only after the server reports success is the local config object given the new enabled state.
 * Then the stored notification is refreshed and listeners are told.
 */
package app.fyi;

import response.ResponseCallback;

import fyi.config.FyiSettingConf;

import feature.fyi.lib.model.FYINotification;

import java.util.List;

public class ConfigUpdateCallback implements ResponseCallback {
    public final FYINotification notification;
    public final boolean enabled;
    public final List<FyiSettingConf> configs;
    public final FYIManager manager;
    public final FyiSettingConf config;

    public ConfigUpdateCallback(FYIManager manager, FyiSettingConf config, boolean enabled, FYINotification notification, List<FyiSettingConf> configs) {
        this.manager = manager;
        this.config = config;
        this.enabled = enabled;
        this.notification = notification;
        this.configs = configs;
    }

    @Override
    public void onSuccess(int code) {
        // Applied only here, so a failed request leaves the local config as it was.
        this.config.setEnabled(this.enabled);
        FYIManager.refreshNotification(manager, notification, configs);
    }

    @Override
    public void onError(String error) {
        // On failure the error is only logged and listeners hear nothing.
        FYIManager.getLogger().err(error);
    }
}
