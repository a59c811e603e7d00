/*
 * Result of marking a topic read in FYIManager.subscribeTopic: success needs no action, and errors
 * are only logged.
 */
package app.fyi;

import response.ResponseCallback;

import utils.MessageUtils;

public class SubscribeCallback  implements ResponseCallback {
    public final FYIManager manager;

    public SubscribeCallback(FYIManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(int code) {

    }

    @Override
    public void onError(String error) {
        MessageUtils.logError(error);
    }
}
