/*
 * Second step of FYIManager.requestSetting, called after the engine stops the subscription. On
 * success it starts it again through loadConfig, with key when enabling or "-1" when disabling. On
 * error it only logs, so the caller's callback is never called.
 */
package app.fyi;

import response.ResponseCallback;

import utils.MessageUtils;

public class SettingEnableCallback implements ResponseCallback {
    public final boolean enabled;
    public final String key;
    public final ResponseCallback callback;
    public final FYIManager manager;

    public SettingEnableCallback(FYIManager manager, boolean enabled, String key, ResponseCallback callback) {
        this.manager = manager;
        this.enabled = enabled;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int status) {
        manager.loadConfig(enabled ? key : "-1", callback);
    }

    @Override
    public void onError(String error) {
        MessageUtils.logError(error);
    }
}
