/*
 * Lets the trading screen logic drive its view: run updates on the UI thread, show messages,
 * errors, failures or loading, recenter the table on a conid, close, and create order models.
 */
package app.order;

import app.shared.activity.alrafen.AlraFenLogic;
import style.StyleSpec;
import utils.StringVector;

/** Trading screen interface. */
public interface AlraFenView {
    void runOnUi(Runnable update);

    void showMessage(String warnMsg, StringVector reason);

    void showError(String fail);

    void showFailure(AlraFenLogic.FailReason loadingError);

    void showLoading();

    void recenterTable(int conid);

    void dismiss();

    /** Factory for instantiating view models. */
    OrderViewModel createOrderModel(StyleSpec order);
}
