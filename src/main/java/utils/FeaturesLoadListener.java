/*
 * Turns a web command's reply into a feature-load result: a text reply counts as a failure and a
 * JSON reply as received features. Each is re-posted to the worker thread before the helper is
 * touched. Both paths reset the helper's requested flag first.
 */
package utils;

import org.json.JSONObject;

import shared.app.WorkerThreadManager;

import fix.message.ActionContext;

import webdriver.WebCommandHandler;

import control.Control;

public class FeaturesLoadListener implements WebCommandHandler {

    public final FeaturesHelper helper;

    public FeaturesLoadListener(FeaturesHelper helper) {
        this.helper = helper;
    }

    @Override
    public void handleText(String text) {
        WorkerThreadManager.getWorker().post(() -> this.onLoadFailed(text));
    }

    @Override
    public void handleJson(JSONObject json, ActionContext context) {
        WorkerThreadManager.getWorker().post(() -> this.onFeaturesReceived(json));
    }

    public final void onLoadFailed(String text) {
        this.helper.getRequested().set(false);

        helper.getLogger().err("Failed to load AB features, reason: " + text);
        FeaturesHelper.markFailed(helper, true);
    }

    public final void onFeaturesReceived(JSONObject data) {
        //check and save if needed
        helper.getLogger().log("Received AB features", true);
        this.helper.getRequested().set(false);
        // Listeners are notified only when saveChanged reports a change; otherwise they are
        // dropped without being called.
        if (FeaturesHelper.saveChanged(helper, data)) {
            helper.getLogger().log("Saved changed AB features: " + data, true);
            helper.notifyListeners(true);
        } else {
            helper.getLogger().log("No change in AB features, clearing listeners: " + helper.listenerCount(), true);
            helper.clearListeners();
        }
        // Session stats are saved after either branch.
        Control.getInstance().ensureSessionStats().save();
    }

}
