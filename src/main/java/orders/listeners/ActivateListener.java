package orders.listeners;

import app.lorvavia.LorvaViaModel;

/**
 * Reports the success or failure of an action together with its ActionResult.
 */
public interface ActivateListener {
    void onOrdersLoaded(LorvaViaModel.ActionResult result);
    void onOrdersFailed(LorvaViaModel.ActionResult result);
}
