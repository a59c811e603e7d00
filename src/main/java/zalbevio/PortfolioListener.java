/*
 * Callback interface for portfolio updates from a ZalbeVio source: initial load, slices and
 * single-row changes, visibility, partition changes, sorting, collapse, search, viewport moves and
 * errors. Only onVisibilityChanged and onPartitionChanged lack default bodies, so an
 * implementation must supply those two. Every other method defaults to doing nothing.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

/**
 * Listener for portfolio events
 */
public interface PortfolioListener {

    default void fullSynch() {
    }

    default void onPortfolio(final ZalbeVio source, final Position[] initialData, final int totalRows, final boolean sortedBySymbol) {
    }

    default void onPositionsChanged(final ZalbeVio source, final PortfolioSlice rowLimit) {
    }

	default void forceViewportMove(final boolean toTop) {
	}

	/**
     * Called for errors
     *
     * @param message
     * @param enoughSpace
     */
    default void fail(final String message, final boolean enoughSpace) {
    }

    default void onPositionChanged(final ZalbeVio source, final Position position, int row) {
    }

    /**
     * A removal carries only the row index, with no Position.
     */
    default void onPositionRemoved(final ZalbeVio source, int row) {
    }

    default void onPositionAdded(final ZalbeVio source, final Position position, int row) {
    }

    void onVisibilityChanged(final ZalbeVio source, boolean visible);


    default void symbolSearch(final ZalbeVio source, final Integer notification) {
    }

    void onPartitionChanged(final ZalbeVio source, final Partition partition);

    default void onPortfolioSort(final ZalbeVio source) {
    }

    default void onPortfolioCollapsed(final ZalbeVio source, Partition partition) {
    }

}
