/*
 * Portfolio fragment base that uses the standard portfolio column layout, with model row positions
 * one behind table rows: viewportSynch and the scroll listener subtract one from the first visible
 * row, and scrollTo adds one. The visible row count is cached once it reaches 12.
 */
package app.activity.portfolio;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.FixedColumnTableLayoutManager;
import app.shared.util.BaseUIUtil;

public abstract class BaseRegularPortfolioFragment<BPFS extends BasePortfolioSubscription>
        extends BasePortfolioFragment<BPFS> {

    /**
     * Cached row count; 0 until first computed.
     */
    private int m_viewportRowsCount;

    @NonNull
    @Override
    public ColumnLayout getColumnLayout() {
        return BaseLayoutManager.getPortfolioLayout();
    }

    /**
     * Recomputed from the larger screen dimension while the cached value is below 12. Example: a
     * first result of 8 is computed again on the next call; a result of 14 is then returned from
     * then on without recomputing.
     */
    @Override
    public int getViewportRowsCount() {
        if (m_viewportRowsCount < 12) { // recalculate while count is below 12
            m_viewportRowsCount = BaseUIUtil.getPortfolioViewportRows(BaseUIUtil.getMaxScreenDimension(getContext()), true);
        }
        return m_viewportRowsCount;
    }

    public abstract PortfolioTableBase regularPortfolioAdapter();

    @Override
    public void scrollTo(int firstRow) {
        // Offset by one row
        super.scrollTo(firstRow + 1);
    }

    /**
     * Gives the model logic the first visible table row minus one and passes force on unchanged.
     * Example: first visible row 5 becomes viewport position 4.
     */
    @Override
    public void viewportSynch(boolean force) {
        FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) getRecyclerView().getLayoutManager();
        int position = lm.getFirstVisibleRow() - 1;
        regularPortfolioAdapter().getModel().getLogic().setViewportPosition(position, force);
    }

    /**
     * RecyclerView form of PortfolioScrollListener: it reports while dragging or idle, defers
     * while settling and reports once scrolling stops. Unlike that listener, it starts unpaused.
     */
    public class ViewportScrollListener extends RecyclerView.OnScrollListener {
        public boolean paused = false;
        public int scrollState;
        public boolean pendingUpdate;

        private void notifyViewportChanged(@NonNull final RecyclerView recyclerView) {
            FixedColumnTableLayoutManager lm = (FixedColumnTableLayoutManager) recyclerView.getLayoutManager();
            // The minus one matches viewportSynch, so both paths give the model the same position.
            int firstVisibleRow = lm.getFirstVisibleRow() - 1;
            onViewportPositionChanged(firstVisibleRow);
        }

        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView view, int newState) {
            scrollState = newState;

            // Update the visible rows after the recyclerView view finishes scrolling.
            if (pendingUpdate && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingUpdate = false;
                notifyViewportChanged(view);
            }
        }

        @Override
        public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
            if (paused) {
                return;
            }

            // We do nothing while settling
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingUpdate = true;
            } else {
                pendingUpdate = false;
                notifyViewportChanged(recyclerView);
            }
        }
    }
}
