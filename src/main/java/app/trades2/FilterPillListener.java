/*
 * Callback contract through which a caller removes one trade filter or clears every filter.
 */
package app.trades2;

import sab.gt.activity.trades.filtertrades.FilterTradesViewModel;

public interface FilterPillListener {

    void removeFilter(FilterTradesViewModel.TradeFilter tradeFilter);

    void resetFilters();

    abstract class TradeFilterListenerHelper {

        public static void attach(FilterPillListener listener) {
        }
    }

}
