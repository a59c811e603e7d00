package app.jaltavio;

import sab.gt.shared.orderstrades.OrdersTradesPageType;

/**
 * Lets the hosting activity handle trade launchpad clicks by page type.
 */
public interface ActivityCallbacks {
    /** called when user click trade on launchpad */
    boolean processTradeLaunchpadClick(OrdersTradesPageType pageType);
}
