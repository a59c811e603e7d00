/*
 * Link logic that registers eleven expanded-trade and currency keys as pending items and changes
 * nothing else.
 */
package app.activity.navmenu;

public final class ExpandedItemsFilter extends NavMenuLinksLogic {
    /**
     * The keys are added to the base class's pending-items collection in the order listed.
     */
    public ExpandedItemsFilter() {
        getPendingItems().add("BUY_ORDER_EXPANDED");
        getPendingItems().add("SELL_ORDER_EXPANDED");
        getPendingItems().add("BOOK_TRADER_EXPANDED");
        getPendingItems().add("OPTIONS_EXPANDED");
        getPendingItems().add("CONVERT_CURRENCY");
        getPendingItems().add("CLOSE_CURRENCIES_EXPANDED");
        getPendingItems().add("CLOSE_POSITIONS_EXPANDED");
        getPendingItems().add("EVENT_TRADER_EXPANDED");
        getPendingItems().add("RECURRING_INVESTMENTS_EXPANDED_ID");
        getPendingItems().add("TRADE_SETTINGS_EXPANDED");
        getPendingItems().add("DELIVER");
    }
}
