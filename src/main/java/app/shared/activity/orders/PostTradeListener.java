package app.shared.activity.orders;

/**
 * The post-trade screen that hosts an order's subscription: it is told when the instrument's recurring
 * investment offer is to be refreshed.
 */
public interface PostTradeListener extends RecurringInvestmentListener {
}
