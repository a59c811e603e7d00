/*
 * Shares one set of launchpad counters among many listeners. subscribeInternal registers
 * internalListener with Control, whose callbacks store the latest CountersData and pass getData's
 * result to every registered listener; unsubscribeInternal deregisters by sending null and drops
 * the stored counters. setInvalidCount overrides the invalid count in what listeners receive and
 * notifies them at once. The subscribed flag stops subscribe from registering twice and lets
 * resubscribe act only while subscribed.
 */
package portfolio;

import control.Control;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import text.Logger;

import utils.AppContextFacade;
import utils.BaseLogger;

public class TradeLaunchpadManager {

    public static final Logger LOG = new BaseLogger("TradeLaunchpadDataManager");
    public static TradeLaunchpadManager instance;
    /**
     * Static, so it survives unsubscribe and applies to every instance; while non-null it replaces
     * the invalid value in getData's result.
     */
    public static Integer invalidCount;

    /**
     * A copy-on-write set: duplicates are ignored and notification iterates a fixed view, so a
     * listener may remove itself during a callback.
     */
    public final Set listeners = new CopyOnWriteArraySet();
    public RecentQuotesCounters.CountersData counters;
    public boolean subscribed;

    public final PortfolioListener internalListener = new PortfolioListener() {
        @Override
        public void onError(String message) {
            Iterator iterator = TradeLaunchpadManager.this.listeners.iterator();

            while(iterator.hasNext()) {
                PortfolioListener listener = (PortfolioListener)iterator.next();
                listener.onError(message);
            }

        }

        @Override
        public void onCountersChanged(RecentQuotesCounters.CountersData data) {
            TradeLaunchpadManager.this.counters = data;
            RecentQuotesCounters.CountersData newData = TradeLaunchpadManager.this.getData();
            Iterator iterator = TradeLaunchpadManager.this.listeners.iterator();

            while(iterator.hasNext()) {
                PortfolioListener listener = (PortfolioListener)iterator.next();
                listener.onCountersChanged(newData);
            }

        }
    };

    /**
     * Lazily creates the instance; synchronized so concurrent first calls create only one.
     */
    public static synchronized TradeLaunchpadManager getInstance() {
        if (instance == null) {
            instance = new TradeLaunchpadManager();
        }

        return instance;
    }

    public void addListener(PortfolioListener listener) {
        this.listeners.add(listener);
        // A new listener receives the current data at once, which is null before any counters have
        // arrived or after an unsubscribe.
        listener.onCountersChanged(this.getData());
    }

    public void removeListener(PortfolioListener listener) {
        this.listeners.remove(listener);
    }

    public void release() {
        this.unsubscribeInternal();
    }

    public RecentQuotesCounters.CountersData getData() {
        // With both invalidCount and counters set, returns a fresh copy with invalid replaced; for
        // example counters with invalid "2" and invalidCount 5 give "5". Otherwise it returns
        // counters itself, possibly null, as one object shared by all listeners.
        return invalidCount != null && this.counters != null ? new RecentQuotesCounters.CountersData(this.counters.getOpen(), this.counters.getTotal(), this.counters.getMisses(), this.counters.getPending(), this.counters.isFlag(), invalidCount.toString(), this.counters.getAsk()) : this.counters;
    }

    public final void subscribeInternal() {
        Control.getInstance().sendPortfolioStatus(this.internalListener, AppContextFacade.hasPendingUpdates());
        this.subscribed = true;
    }

    public final void unsubscribeInternal() {
        // Sends a null listener to stop updates and forgets the counters; release calls this
        // whether or not a subscription is active.
        Control.getInstance().sendPortfolioStatus((PortfolioListener)null, AppContextFacade.hasPendingUpdates());
        this.counters = null;
        this.subscribed = false;
    }

    public void subscribe() {
        if (!this.subscribed) {
            this.subscribeInternal();
        } else {
            LOG.warning("TradeLaunchpad already subscribed");
        }

    }

    public void clearSubscribed() {
        // Resets the flag without telling Control, so the next subscribe registers again.
        this.subscribed = false;
    }

    public void resubscribe() {
        // Does nothing unless subscribed; otherwise it deregisters and registers again, which
        // clears counters in between.
        if (this.subscribed) {
            this.unsubscribeInternal();
            this.subscribeInternal();
        }

    }

    public void setInvalidCount(Integer count) {
        // Notifies every listener even when counters is null, in which case they receive null;
        // passing null removes the override.
        invalidCount = count;
        RecentQuotesCounters.CountersData newData = this.getData();
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            PortfolioListener listener = (PortfolioListener)iterator.next();
            listener.onCountersChanged(newData);
        }

    }

}
