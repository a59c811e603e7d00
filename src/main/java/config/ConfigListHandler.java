package config;

import java.util.List;

import fyi.config.FyiSettingConf;

import settings.NotificationCallback;

/**
 * Receives the notification settings read from the FYI service. It is the NotificationCallback
 * that app.fyi.FYIManager hands to the FYI engine: the configurations of the reply arrive in
 * onConfigs.
 */
public interface ConfigListHandler extends NotificationCallback {

    void onConfigs(int version, List<FyiSettingConf> configs);

    @Override
    @SuppressWarnings("unchecked")
    default void onResult(int version, List configs) {
        onConfigs(version, configs);
    }
}
