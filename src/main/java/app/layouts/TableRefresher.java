/*
 * Links a swipe-to-refresh gesture to a table reload: a swipe calls onRefresh, which runs the
 * subclass's reloadData, and the subclass then calls finishRefresh to redraw the adapter item at
 * position and stop the spinner. position stays 0 until setPosition changes it.
 */
package app.layouts;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.ui.table.OneWayScrollPaceableRecyclerView;

public abstract class TableRefresher {
    public final OneWayScrollPaceableRecyclerView recyclerView;
    public final SwipeRefreshLayout refreshLayout;
    public final FixedColumnTableLayoutManager layoutManager;
    public int position;

    public TableRefresher(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout refreshLayout) {
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        // Requires the recycler view to already hold a FixedColumnTableLayoutManager; any other
        // manager type throws ClassCastException here.
        layoutManager = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
        refreshLayout.setOnRefreshListener(this::onRefresh);
    }

    public void finishRefresh() {
        refreshRow();
        refreshLayout.setRefreshing(false);
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        refreshLayout.setEnabled(refreshEnabled);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public final void onRefresh() {
        reloadData();
    }

    public void refreshRow() {
        recyclerView.getAdapter().notifyItemChanged(position);
        layoutManager.requestLayout();
    }

    public abstract void reloadData();
}
