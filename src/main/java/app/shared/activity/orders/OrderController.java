package app.shared.activity.orders;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.orders.oca.OcaManager;
import app.shared.util.BaseUIUtil;

/**
 * Controls the one-cancels-all panel of the order entry: the orders staged in the OCA group
 * (OcaManager) before they are sent together. The panel shows while orders are staged.
 */
public class OrderController {
    public final View panelView;
    public final OrderEntryCallbacks2 callbacks;
    public final BaseOrderEntryDataHolder dataHolder;
    public Fragment resultListener;

    public OrderController(View panelView, OrderEntryCallbacks2 callbacks, BaseOrderEntryDataHolder dataHolder) {
        this.panelView = panelView;
        this.callbacks = callbacks;
        this.dataHolder = dataHolder;
        refreshPanel();
    }

    /**
     * True while the OCA group holds orders (a group has orders only once it has a parent).
     */
    public boolean hasStagedOrders() {
        return OcaManager.getInstance().getParentOrder() != null;
    }

    /**
     * Drops the staged OCA group, after the user confirmed discarding it.
     */
    public void clearStagedOrders() {
        OcaManager.getInstance().clear();
        refreshPanel();
    }

    /**
     * The fragment that receives the OCA screen's result; the panel is refreshed for it.
     */
    public void registerResultListener(Fragment fragment) {
        resultListener = fragment;
        refreshPanel();
    }

    public void refreshPanel() {
        BaseUIUtil.setVisibleOrGone(panelView, hasStagedOrders());
    }
}
