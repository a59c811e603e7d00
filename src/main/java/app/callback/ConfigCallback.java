package app.callback;

import key.KeyModel;

/**
 * Receives the outcome of a configuration action as a single result object.
 */
public interface ConfigCallback {
    void onResult(KeyModel.ActionResult result);
}
