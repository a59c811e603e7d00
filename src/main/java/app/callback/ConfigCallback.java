package app.callback;

import app.lorvavia.LorvaViaModel;

/**
 * Receives the outcome of a configuration action (a LorvaVia model action, e.g. ChangePinModel's) as a single result object.
 */
public interface ConfigCallback {
    void onResult(LorvaViaModel.ActionResult result);
}
