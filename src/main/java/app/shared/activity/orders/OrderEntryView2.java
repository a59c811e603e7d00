package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;

/**
 * A screen that shows an order being entered (post-trade screen, alert order screen): the order
 * rows find their views in it, and the order request reports back to it.
 */
public interface OrderEntryView2 {

    Activity getActivity();

    <T extends View> T findViewById(int id);

    /** The order request failed; the reason is shown to the user. */
    void orderRequestFailed(String reason);

    /** The order data changed: the screen's main order is updated from it. */
    void updateMainOrderFromOrderData();
}
