package app.shared.recurringinvestment;

import account.RecurringInvestmentAccountListener;

import portfolio.PortfolioListener;
import portfolio.RecentQuotesCounters;

/**
 * A trade page's counters listener (TradePageCounterViewModel): the launchpad's counters and their failure from
 * TradeLaunchpadManager, the recurring investments' changes and a refresh when the eligible accounts change.
 */
public interface RecurringInvestmentUpdateListener extends PortfolioListener, RecurringInvestmentListener, RecurringInvestmentAccountListener {

  void onFailure(String reason);

  void onRefresh();

  void onOrderCountsUpdated(RecentQuotesCounters.CountersData data);

  @Override
  default void onError(String message) {
    onFailure(message);
  }

  @Override
  default void onCountersChanged(RecentQuotesCounters.CountersData data) {
    onOrderCountsUpdated(data);
  }

  @Override
  default void onAccountsChanged() {
    onRefresh();
  }
}
