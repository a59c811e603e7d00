package com.raltara;

import java.util.List;

import fyi.config.FyiSettingConf;

/**
 * Receives the notifications and their settings read from the FYI service: the settings, an
 * error, and the end of the read with the count.
 */
public interface ApiSession {

    void onResult(int count, List<FyiSettingConf> configs);

    void onError(String error);

    void onDone(int count);
}
