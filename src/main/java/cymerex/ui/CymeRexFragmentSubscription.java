/*
 * Portfolio subscription that runs detach and start only while the cache manager allows
 * partitioning; otherwise it logs an error and skips them. Its state handler adds one market data
 * field to the parent's column set and caches the result. Each fragment change refreshes the
 * CymeRexTableModel snapshot after the parent has handled it.
 */
package cymerex.ui;

import control.Control;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.activity.base.ActivityHost;
import app.activity.portfolio.BasePortfolioSubscription;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;

/**
 * Portfolio fragment subscription that is able to support the partitioned
 * portfolios view as well
 */
public class CymeRexFragmentSubscription extends BasePortfolioSubscription {
    @Override
    public String loggerName() {
        return "CymeRexFragmentSubscription";
    }

    @Override
    public void detachHost(final ActivityHost host) {
        // When partitioning is not allowed, super.detachHost is skipped entirely and only an error
        // is logged; startState below does the same.
        if (Control.getInstance().getCacheManager().isPartitionAllowed()) {
            super.detachHost(host);
        } else {
            logger().err(".preBind PartitionPortfolio becomes NOT allowed");
        }
    }

    @Override
    public void startState() {
        if (Control.getInstance().getCacheManager().isPartitionAllowed()) {
            super.startState();
        } else {
            logger().err(".onSubscribe PartitionPortfolio becomes NOT allowed");
        }
    }

    public CymeRexFragmentSubscription(CymeRexTableModel portfolioConfig, BaseSubscription.SubscriptionKey key) {
        super(portfolioConfig, key);
    }

    @Override
    public ActivityStateHandler createStateHandler() {
        return new ExpandedRowSubscription(this) {

            // column set, built once and reused
            public IntFlags cachedColumns = null;

            @Override
            public String getLogName() {
                return "CymeRexFragmentSubscription.ExpandedRowSubscription";
            }

            @Override
            public IntFlags buildColumns() {
                // Built on the first call from the parent's columns plus FieldId45, then cached.
                // Later changes to the parent's columns do not reach the cached set.
                if (cachedColumns == null) {
                    IntFlags columns = new IntFlags(super.buildColumns());
                    columns.add(MarketDataField.FieldId45);
                    cachedColumns = columns;
                }
                return cachedColumns;
            }
        };
    }

    @Override
    public void onFragmentChanged(final ActivityHost fragment) {
        // The snapshot is refreshed only after the parent has finished handling the fragment
        // change.
        super.onFragmentChanged(fragment);

        ((CymeRexTableModel) getPortfolioConfig()).refreshSnapshot();
    }
}
