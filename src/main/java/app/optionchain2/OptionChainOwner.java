package app.optionchain2;

import android.app.Activity;
import android.view.View;

import java.util.List;

import app.contract2.Right;
import optionchain.OptionChainLegData;

/**
 * The screen hosting the option chain table: it supplies the activity and root view, places the
 * order for a tapped leg and takes the strikes selected on a page.
 */
public interface OptionChainOwner {
    Activity getActivity();

    View getRootView();

    /** Returns true when the order for the leg was started. */
    boolean submitOrder(OptionChainLegData leg, Right right, String expiry, boolean buyOrder);

    void sendSelection(StrikePage page, List strikes);
}
