/*
 * Portfolio table model base that runs UI work at once when it can and otherwise queues it until a
 * table controller is attached. postDelayed wraps each deferred task, adds the wrapper to a
 * concurrent queue and posts it. setListener posts every queued wrapper again when a listener
 * arrives, and destroy empties the queue. A wrapper runs its task only if a listener exists and it
 * can still remove itself from the queue, so each task runs at most once even when its wrapper is
 * posted twice.
 */
package app.activity.portfolio;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.portfolio.view.PortfolioView;

import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableController;

import cookie.CookieReader;

import zalbevio.PortfolioSortOption;

public abstract class QueuedPortfolioActivity extends RecordTableModel implements PortfolioView {
    /**
     * Holds the wrappers that have not run yet; removing a wrapper from it is what lets that
     * wrapper run its task.
     */
    public final ConcurrentLinkedQueue taskQueue = new ConcurrentLinkedQueue();
    public PortfolioSubscriptionHost subscription;

    public abstract boolean applyPortfolioState(PortfolioSortOption portfolioSortOption, boolean z, boolean z2, boolean z3);

    public QueuedPortfolioActivity(PortfolioTableAdapter portfolioTableAdapter) {
        super(portfolioTableAdapter);
    }

    public void destroy() {
        // Clearing makes any wrapper that is already posted find itself gone and skip its task.
        this.taskQueue.clear();
    }

    @Override
    public void setListener(TableController tableController) {
        super.setListener(tableController);
        // Posts every pending wrapper again. A wrapper may then be posted twice, but only the
        // first run that removes it from the queue runs the task.
        if (tableController != null) {
            Iterator it = this.taskQueue.iterator();
            while (it.hasNext()) {
                postOnUiThread((Runnable) it.next());
            }
        }
    }

    public void refreshSubscription() {
        // Does nothing until setSubscription has been called.
        PortfolioSubscriptionHost portfolioSubscriptionHost = this.subscription;
        if (portfolioSubscriptionHost != null) {
            portfolioSubscriptionHost.refreshSubscription();
        }
    }

    public void setCellValue(String str, int i) {
        TableController listener = getListener();
        // The message is dropped when no listener is attached; clearCells below does the same.
        if (listener != null) {
            listener.showMessage(str, i);
        }
    }

    public void clearCells() {
        TableController listener = getListener();
        if (listener != null) {
            listener.clearSelection();
        }
    }

    public void setSubscription(PortfolioSubscriptionHost portfolioSubscriptionHost) {
        this.subscription = portfolioSubscriptionHost;
    }

    @Override
    public void refresh() {
        // The cast assumes the listener is a PortfolioTableAdapter. The adapter is told the sort
        // state changed, with false, and then re-sorts.
        PortfolioTableAdapter portfolioTableAdapter = (PortfolioTableAdapter) getListener();
        if (portfolioTableAdapter != null) {
            portfolioTableAdapter.onSortStateChanged(false);
            portfolioTableAdapter.sortModel.resort();
        }
    }

    // Runs the task now when attached and on the UI thread, otherwise queues it until it can run.
    @Override
    public void postDelayed(final Runnable runnable) {
        // The task is deferred when no listener is attached or when the call comes from a thread
        // other than the UI thread.
        if (getListener() == null || !CookieReader.isUiThread()) {
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    // With no listener the wrapper does nothing and stays queued, so setListener
                    // can post it again later.
                    if (QueuedPortfolioActivity.this.getListener() != null) {
                        if (QueuedPortfolioActivity.this.taskQueue.remove(this)) {
                            runnable.run();
                            return;
                        }
                        log.log("Queued task wrapper. Ignored to process task since already destroyed:" + runnable);
                    }
                }
            };
            this.taskQueue.add(wrapper);
            postOnUiThread(wrapper);
            return;
        }
        // With a listener attached and on the UI thread, the task runs at once and is never
        // queued.
        runnable.run();
    }
}
