package orders.listeners;

import app.lorvavia.LorvaViaModel;

/**
 * Listener of the LorvaVia account models (enable user, recovery): each step's result, or null
 * when none was pending, is handed over once.
 */
public interface ActivateListener {
    /** The login step's result (EnableUserModel.LoginResult). */
    void onLoginResult(LorvaViaModel.ActionResult result);

    /** The activation step's result. */
    void onActivationResult(LorvaViaModel.ActionResult result);

    /** The recovery start result (RecoverySession); the enable-user listeners have no recovery step. */
    default void onStartRecovery(LorvaViaModel.ActionResult result) {
    }

    /** The recovery finish result (RecoverySession); the enable-user listeners have no recovery step. */
    default void onFinishRecovery(LorvaViaModel.ActionResult result) {
    }
}
