/*
 * Keeps recently visited contracts subscribed for market data while a fragment is bound, and
 * relays launchpad counters and recurring-investment changes to that fragment. On subscribe and on
 * each fragment binding, refreshRecords is posted. It reloads the recent list from
 * RecentVisitedStore, resolves each entry to a Record, replaces the list when it has changed and
 * subscribes recordFilter to every record. recordFilter posts each record update to processRecord,
 * which drops invalid records and forwards valid ones to the fragment. Counter updates pass
 * through BaseTwsPlatform.runLater, are remembered in lastSelected and are replayed to each newly
 * bound fragment's callback.
 */
package app.activity.portfolio;

import app.activity.base.ActivityHost;
import app.quabetec.RecentRecord;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.recent.RecentVisitedStore;
import records.RecordUpdateListener;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.recurringinvestment.RecurringInvestmentListener;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import control.ControlProvider;
import control.Control;
import control.Record;
import control.RecordListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import portfolio.RecentQuotesCounters;
import portfolio.PortfolioListener;
import portfolio.TradeLaunchpadManager;
import sab.gt.app.TwsApp;
import shared.app.BaseTwsPlatform;
import text.CoreUtils;

public abstract class RecurringInvestmentSubscription
    extends ActivityStateHost
{
    /**
     * Replaced as a whole by refreshRecords and pruned by processRecord when a record turns
     * invalid.
     */
    public final List<Record> records = new ArrayList<>();
    /**
     * Listener subscribed to each record; getConnection supplies the market data fields it
     * requests.
     */
    public final ControlProvider recordFilter = new ControlProvider()
    {
        @Override
        public IntFlags getConnection()
        {
            return createColumnSet();
        }

        // For an invalid record: if unsubscribing this listener returns true, that record alone is
        // sent through submitRecords, and then it is removed from records and onRecordsChanged
        // runs. A valid record reaches the fragment only if the fragment implements
        // RecordUpdateListener.
        public final void processRecord(Record record)
        {
            if (record.isInvalid())
            {
                if (record.unsubscribeListener(this, true))
                {
                    submitRecords(Collections.singletonList(record));
                }
                records.remove(record);
                onRecordsChanged();
            }
            else
            {
                ActivityHost hostView = RecurringInvestmentSubscription.this.getFragment();
                if (hostView instanceof RecordUpdateListener)
                {
                    ((RecordUpdateListener)hostView).updateFromRecord(record);
                }
            }
        }

        @Override
        public void onRecord(Record record)
        {
            // The interface's default handling runs first, on the calling thread; processRecord is
            // then posted, so list changes happen through post.
            ControlProvider.super.onRecord(record);
            post(() -> processRecord(record));
        }
    };
    public CounterCallback counterCallback;
    /**
     * Last counters from onCountersChanged. pushSelectedToCallback replays them, and onUnsubscribe
     * clears them, but onError does not.
     */
    public RecentQuotesCounters.CountersData lastSelected;
    public final PortfolioListener portfolioListener = new PortfolioListener()
    {
        public final void clearSelected()
        {
            applySelected(null);
        }

        // Forwards the counters first and then remembers them, so a later binding can replay the
        // value.
        public final void selectCounters(RecentQuotesCounters.CountersData quotesCounters)
        {
            applySelected(quotesCounters);
            lastSelected = quotesCounters;
        }

        @Override
        public void onCountersChanged(RecentQuotesCounters.CountersData quotesCounters)
        {
            BaseTwsPlatform.runLater(() -> selectCounters(quotesCounters));
        }

        @Override
        public void onError(String error)
        {
            // An error sends null to the callback, while lastSelected keeps its old value.
            BaseTwsPlatform.runLater(() -> clearSelected());
        }
    };
    public final RecurringInvestmentListener recurringListener;
    public final RecentVisitedStore recentStore;

    public RecurringInvestmentSubscription(BaseSubscription.SubscriptionKey key)
    {
        super(key);
        // Recurring-investment changes map to requestRefresh, which schedules an update of the
        // fragment's data.
        recurringListener = this::requestRefresh;
        recentStore = new RecentVisitedStore(TwsApp.getInstance().getApplicationContext());
    }

    public static Record toRecord(RecentRecord recentRecord)
    {
        return Control.getInstance().getRecordByConid(recentRecord.getConidex());
    }

    public static boolean isActive(Record record)
    {
        return !record.isInvalid();
    }

    public IntFlags createColumnSet()
    {
        return new IntFlags(
            MarketDataField.FieldId14,
            MarketDataField.FieldId19,
            MarketDataField.FieldId2,
            MarketDataField.FieldId18,
            MarketDataField.FieldId46,
            MarketDataField.FieldId48,
            MarketDataField.FieldId470,
            MarketDataField.FieldId162,
            MarketDataField.FieldId478);
    }

    /**
     * Resolves each stored entry by conid and drops invalid records; the store is cleaned up and
     * closed after each load.
     */
    public List<Record> loadRecords()
    {
        List<Record> result = recentStore.getRecentRecords()
            .stream()
            .map(RecurringInvestmentSubscription::toRecord)
            .filter(RecurringInvestmentSubscription::isActive)
            .collect(Collectors.toList());
        recentStore.cleanUp();
        recentStore.close();
        return result;
    }

    /**
     * Subscribes recordFilter to each record, walking from the end, and sends the records where
     * subscribeListener returned true together in one submitRecords call. Example: records [A, B,
     * C], all newly subscribed, are sent as [C, B, A]. An empty list does nothing.
     */
    private void filterRecords()
    {
        if (records.isEmpty()) return;

        List<Record> recordsToAdd = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--)
        {
            Record record = records.get(i);
            if (record.subscribeListener(recordFilter, true))
            {
                recordsToAdd.add(record);
            }
        }

        submitRecords(recordsToAdd);
    }

    public final void refreshRecords()
    {
        final List<Record> recentRecords = loadRecords();
        // When the list has changed, the old records go through submitFilteredRecords before the
        // list is replaced, because that method reads records. An unchanged list keeps its records
        // and is only resubscribed.
        if (!CoreUtils.objectsEqual(records, recentRecords))
        {
            submitFilteredRecords();

            records.clear();
            records.addAll(recentRecords);
        }

        // Runs whether or not the list changed, then notifies the subclass.
        filterRecords();
        onRecordsChanged();
    }

    public final void postRefresh()
    {
        post(this::refreshRecords);
    }

    public final void updateRecurringData()
    {
        // The bound fragment must implement RecurringPortfolioHost or the cast fails; with no
        // fragment, nothing happens.
        RecurringPortfolioHost host = (RecurringPortfolioHost)getFragment();
        if (host != null)
        {
            host.updateRecurringInvestmentData();
        }
    }

    /**
     * Unsubscribes recordFilter from the record and returns that call's result;
     * submitFilteredRecords uses it as its filter, so only the records it returned true for are
     * sent.
     */
    public final boolean matchesFilter(Record record)
    {
        return record.unsubscribeListener(recordFilter, true);
    }

    public void pushSelectedToCallback()
    {
        applySelected(lastSelected);
    }

    public final void applySelected(RecentQuotesCounters.CountersData quotesCounters)
    {
        CounterCallback callback = counterCallback;
        if (callback != null)
        {
            callback.accept(quotesCounters);
        }
    }

    /**
     * The callback is dropped after the base unbinding, so counter updates reach no fragment until
     * the next binding.
     */
    @Override
    public void onFragmentUnbound(ActivityHost fragment)
    {
        super.onFragmentUnbound(fragment);
        counterCallback = null;
    }

    /**
     * The base binding runs first, and the fragment must implement RecurringPortfolioHost. The
     * refresh is posted, while the last counters are replayed to the new callback at once.
     */
    @Override
    public void onFragmentBinding(ActivityHost fragment)
    {
        super.onFragmentBinding(fragment);
        postRefresh();
        counterCallback = ((RecurringPortfolioHost)fragment).getCounterCallback();
        pushSelectedToCallback();
    }

    /**
     * Posts the first load and registers the launchpad and recurring-investment listeners;
     * onUnsubscribe removes the same two.
     */
    @Override
    public void onSubscribe()
    {
        postRefresh();
        TradeLaunchpadManager.getInstance().addListener(portfolioListener);
        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void onUnsubscribe()
    {
        // Releasing the records is posted rather than run here, and the records list itself is not
        // cleared.
        post(this::submitFilteredRecords);
        TradeLaunchpadManager.getInstance().removeListener(portfolioListener);
        RecurringInvestmentManager.getInstance().removeListener(recurringListener);
        lastSelected = null;
    }

    public List<Record> getRecordList()
    {
        return recentList();
    }

    /** The recent records (the launchpad's recent list; TradeLaunchpadPresenter falls back to the popular ones). */
    public List<Record> recentList()
    {
        return records;
    }

    public abstract void onRecordsChanged();

    /**
     * Empty lists are not sent.
     */
    public void submitRecords(List<Record> records)
    {
        if (!records.isEmpty())
        {
            Control.getInstance().sendRecordList(records);
        }
    }

    /**
     * Sends only the records for which matchesFilter returned true.
     */
    public final void submitFilteredRecords()
    {
        submitRecords(records.stream().filter(this::matchesFilter).collect(Collectors.toList()));
    }

    /**
     * Runs updateRecurringData later through BaseTwsPlatform.runLater, and that method does
     * nothing when no fragment is bound.
     */
    public final void requestRefresh()
    {
        BaseTwsPlatform.runLater(this::updateRecurringData);
    }

    public interface CounterCallback
    {
        void accept(RecentQuotesCounters.CountersData quotesCounters);
    }
}
