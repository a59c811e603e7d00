/*
 * Abstract implementation of PortfolioListener whose overrides all do nothing, including the two
 * methods the interface leaves abstract, so subclasses override only the events they need. Most
 * interface defaults are overridden again with empty bodies. onPositionRemoved is not overridden
 * and falls back to the interface's empty default.
 */
package zalbevio;

import portfolio.Partition;
import portfolio.Position;

/**
 * Base class with empty implementations of the portfolio listener callbacks
 */
public abstract class PortfolioListenerAdapter implements PortfolioListener {
    public PortfolioListenerAdapter() {
    }

    @Override
    public void fullSynch() {
    }

    @Override
    public void fail(final String message, final boolean veryBad) {
    }

    @Override
    public void onVisibilityChanged(final ZalbeVio source, final boolean visible) {
    }

    @Override
    public void onPortfolio(final ZalbeVio source, final Position[] initialData, final int size, final boolean sort) {
    }

    @Override
    public void onPositionsChanged(final ZalbeVio source, final PortfolioSlice positionsContainer) {
    }

	@Override
	public void forceViewportMove(final boolean toTop) {
	}

    @Override
    public void onPositionChanged(final ZalbeVio source, final Position uPosition, int row) {
    }

    @Override
    public void onPositionAdded(final ZalbeVio source, final Position uPosition, int row) {
    }

    @Override
    public void onPortfolioCollapsed(final ZalbeVio source, final Partition symbol) {
    }

    @Override
    public void symbolSearch(final ZalbeVio source, final Integer notification) {
    }

    /**
     * This empty body frees subclasses from having to handle partition changes, which the
     * interface requires.
     */
    @Override
    public void onPartitionChanged(final ZalbeVio source, final Partition partition) {
    }

    @Override
    public void onPortfolioSort(final ZalbeVio source) {
    }
}
