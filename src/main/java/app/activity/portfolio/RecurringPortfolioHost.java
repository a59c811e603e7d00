/*
 * Contract that the recurring subscription casts its bound fragment to: a counter callback and a
 * data-update hook.
 */
package app.activity.portfolio;

import app.activity.base.ActivityHost;
import records.RecordUpdateListener;

public interface RecurringPortfolioHost extends ActivityHost, RecordUpdateListener
{
    RecurringInvestmentSubscription.CounterCallback getCounterCallback();

    void updateRecurringInvestmentData();
}
