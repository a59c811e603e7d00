/*
 * Drives a pull-to-refresh control that triggers a portfolio re-sort and can show a banner when
 * the sort completes. A pull only sets sortPending, and onSortComplete is expected to be called
 * when the sort finishes. It re-enables refreshing and, when a pull was pending and the banner
 * preference is on, shows the refreshed status. It then schedules a reset that restores the text
 * and switches the banner preference off, so later sorts show no banner.
 */
package app.activity.portfolio;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import sab.gt.app.R;
import app.shared.persistent.AppConfig;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;

import utils.DelayedTask;

import app.compat.AndroidResources;

import app.layouts.TableRefresher;

abstract public class SortPullToRefresh extends TableRefresher {
    public String statusText = AndroidResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
    public boolean sortPending;
    public boolean sortRefreshed;

    public SortPullToRefresh(OneWayScrollPaceableRecyclerView sortRecyclerView, SwipeRefreshLayout refreshLayout) {
        super(sortRecyclerView, refreshLayout);
    }

    /**
     * Marks that the next sort completion answers a pull.
     */
    @Override
    public void reloadData() {
        sortPending = true;
    }

    abstract public Activity getHostActivity();

    public String getStatusText() {
        return this.statusText;
    }

    /**
     * Skipped when no host activity is available; otherwise turns the banner preference off and
     * restores the pull-down text.
     */
    public final void resetStatus() {
        Activity activity = getHostActivity();
        if (activity != null) {
            resetSortPreference();
            this.statusText = AndroidResources.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
        }
    }

    public final void postReset() {
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.runOnUiThread(this::resetStatus);
        }
    }

    public void resetSortPreference() {
        AppConfig.instance.setShowPortfolioPullDownBanner(false);
        refreshRow();
    }

    public void onSortComplete() {
        sortRefreshed = true;
        setRefreshEnabled(true);
        // sortRefreshed was just set, so this depends only on the banner preference and on a
        // pending pull. When both hold, the status becomes SORT_REFRESHED and postReset is
        // scheduled with a delay of 2000.
        boolean shouldResetAfter = shouldShowSortedBanner() && this.sortPending;
        if (shouldResetAfter) {
            this.statusText = AndroidResources.getString(R.string.SORT_REFRESHED);
            refreshRow();
            DelayedTask.schedule("hide banner", 2000, this::postReset);
        }
        finishRefresh();
        // Cleared after finishRefresh, so a later completion with no pull shows no banner.
        sortPending = false;
    }

    /**
     * The state a new refresher starts in: with the table's sort on, the sort counts as refreshed
     * and pull-to-refresh (a new sort) is enabled.
     */
    public void setInitialRefreshState(boolean sortRefreshed) {
        this.sortRefreshed = sortRefreshed;
        setRefreshEnabled(sortRefreshed);
    }

    public boolean shouldShowSortedBanner() {
        return sortRefreshed && AppConfig.instance.getShowPortfolioPullDownBanner();
    }
}
