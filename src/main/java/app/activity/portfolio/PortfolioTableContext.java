/*
 * Extends the table context with portfolio hooks: creating a subscription key, reaching the
 * subscription, viewport rows and sync, and position clicks. PortfolioTableAdapter sends sub-row
 * clicks to onPositionClickAction.
 */
package app.activity.portfolio;

import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.TableContext;
import app.tablemodel.ListItem;
import portfolio.Position;

public interface PortfolioTableContext extends TableContext {

    BaseSubscription.SubscriptionKey createSubscriptionKey();

    PortfolioSubscriptionHost getBasePortfolioSubscription();

    int getViewportRowsCount();

    void onPositionClickAction(Position position);

    void onPositionItemClick(int clickedViewId, ListItem portfolioRow, Position position);

    void viewportSynch(boolean atZero);
}
