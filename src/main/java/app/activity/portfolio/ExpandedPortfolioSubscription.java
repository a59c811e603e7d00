/*
 * Portfolio subscription whose state handler is an ExpandedRowSubscription that adds FieldId45 to
 * the base column flags and gives its logs their own names.
 */
package app.activity.portfolio;

import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ExpandedRowSubscription;

public class ExpandedPortfolioSubscription extends BasePortfolioSubscription {

    public ExpandedPortfolioSubscription(PortfolioTableModel model, BaseSubscription.SubscriptionKey key) {
        super(model, key);
    }

    @Override
    public ActivityStateHandler createStateHandler() {
        return new ExpandedRowSubscription(this) {
            // Filled on the first buildColumns call; later calls return this same object without
            // rebuilding it, so later changes to the base columns are not picked up.
            public IntFlags currentFlags = null;

            @Override
            public IntFlags buildColumns() {
                if (currentFlags == null) {
                    IntFlags temp = new IntFlags(super.buildColumns());
                    temp.add(MarketDataField.FieldId45);
                    currentFlags = temp;
                }
                return currentFlags;
            }

            @Override
            public String getLogName() {
                return "PortfolioFragmentSubscription.ExpandedRowSubscription";
            }
        };
    }

    @Override
    public String loggerName() {
        return "PortfolioFragmentSubscription";
    }
}
