/*
 * Callback for recurring investment updates; the default does nothing.
 */
package app.shared.activity.orders;

import control.Record;

public interface RecurringInvestmentListener {
    default void updateRecurringInvestment(final Record instrument) {}
}
