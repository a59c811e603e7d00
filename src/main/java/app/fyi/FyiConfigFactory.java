/*
 * Factory that builds an FYI setting configuration from an existing one.
 */
package app.fyi;

import fyi.config.FyiSettingConf;

public interface FyiConfigFactory {
    FyiSettingConf createFYIConfiguration(FyiSettingConf fyiSettingConf);
}
