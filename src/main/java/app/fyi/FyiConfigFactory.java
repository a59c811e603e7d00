package app.fyi;

import fyisettings.FyiSettingConf;

/**
 * Builds the FYI configuration from the given settings object.
 */
public interface FyiConfigFactory {
    FyiSettingConf createFYIConfiguration(FyiSettingConf fyiSettingConf);
}
