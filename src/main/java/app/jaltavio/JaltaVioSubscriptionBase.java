package app.jaltavio;

import app.contract2.ContractDescriptor;
import app.orders.ui.RefreshableList;
import app.shared.activity.base.BaseSubscription;
import jaltavio.JaltaVioSubscription;

/**
 * Base of the orders subscriptions shown inside other screens (the portfolio's orders page): the
 * orders screen's subscription ({@link JaltaVioSubscription}) that a subclass can keep alive
 * while its screen is away, with its orders table as the holder of the orders logic.
 */
public class JaltaVioSubscriptionBase extends JaltaVioSubscription {

    public JaltaVioSubscriptionBase(ContractDescriptor contractDescriptor, BaseSubscription.SubscriptionKey key) {
        super(contractDescriptor, key);
    }

    /** True: the subscription survives its screen (it is never released with it). */
    public boolean shouldKeepAlive() {
        return false;
    }

    @Override
    public SurvivalLevel survivalLevel() {
        return shouldKeepAlive() ? SurvivalLevel.KEEP_FOREVER : super.survivalLevel();
    }

    /** The orders table, which holds the orders logic (getLogic). */
    public RefreshableList getLogicHolder() {
        return getRefreshableList();
    }
}
