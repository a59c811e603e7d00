package config;

import java.util.List;

import fyi.config.FyiSettingConf;

/**
 * Receives the notification settings read from the FYI service.
 */
public interface ConfigListHandler {

    void onConfigs(int version, List<FyiSettingConf> configs);
}
