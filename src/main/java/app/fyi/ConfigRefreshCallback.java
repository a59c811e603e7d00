/*
 * Wraps a ConfigListHandler so each config list delivered by the engine is first rebuilt through
 * FYIManager.convertConfigurations and then passed on with its version unchanged.
 */
package app.fyi;

import config.ConfigListHandler;
import fyi.config.FyiSettingConf;

import text.Logger;

import java.util.List;

public class ConfigRefreshCallback extends BaseLoggingCallback {
    public final FYIManager manager;
    public final ConfigListHandler handler;

    public ConfigRefreshCallback(FYIManager manager, Logger logger, ConfigListHandler handler) {
        super(logger);
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void onConfigs(int version, List<FyiSettingConf> configs) {
        // The handler gets the converted copy, in the same order and with the same size as the
        // engine's list.
        configs = FYIManager.convertConfigurations(configs);
        handler.onConfigs(version, configs);
    }
}
