package sab.gt.activity.orders.posttrade;

import static org.junit.Assert.assertEquals;

import app.contract2.ContractDescriptor;
import control.Control;
import control.MarketDataChanges;
import control.Record;
import fix.message.ApiMessage;
import fix.tag.FieldTags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sab.gt.app.R;
import trading.activity.orders.OrderActionsViewModel.OrderActionAvailability;
import trading.activity.orders.PostTradeExperienceFragment.OrderActionItem;

/**
 * The rules for the post-trade screen's "Exit strategy" action, in their order: the order must
 * allow it, the contract's market data must say whether it has the tool, and a cancelled (unfilled), inactive or
 * filled order offers it only with the reason why not - the order status texts are the server's (OrderStatus ids).
 */
@RunWith(RobolectricTestRunner.class)
public class ExitStrategyAvailabilityRulesTest {

    private static OrderActionItem rule(String status, Record record, Number filled, boolean allowedForOrder) {
        return PostTradeExitStrategyUtil.buildExitStrategyAvailability(status, false, null, record, filled, allowedForOrder);
    }

    @Test
    public void orderRecordAndStatusDecideTheExitStrategyAction() {
        Record record = Control.getInstance().getRecord(new ContractDescriptor("100001@NASDAQ"));
        assertEquals(OrderActionAvailability.UNAVAILABLE, rule("Submitted", record, null, false).availability);
        assertEquals(Integer.valueOf(R.string.EXIT_STRATEGY_RESTRICTED_FOR_ORDER), rule("Submitted", record, null, false).resId);
        // the contract's market data has not told yet whether it has the tool
        assertEquals(OrderActionAvailability.UNAVAILABLE, rule("Submitted", record, null, true).availability);

        // the contract's market data: no exit strategy tool for it
        ApiMessage update = new ApiMessage("I");
        update.addTag(new FieldTags.StringField("EXIT_STRATEGY", Record.Fields.EXIT_STRATEGY).of("0"));
        record.applyUpdates(update, new MarketDataChanges());
        assertEquals(OrderActionAvailability.HIDDEN, rule("Submitted", record, null, true).availability);

        // it has the tool: a finished order says why not
        update = new ApiMessage("I");
        update.addTag(new FieldTags.StringField("EXIT_STRATEGY", Record.Fields.EXIT_STRATEGY).of("1"));
        record.applyUpdates(update, new MarketDataChanges());
        assertEquals(Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_CANCELLED), rule("Cancelled", record, null, true).resId);
        assertEquals(Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_INACTIVE), rule("Inactive", record, null, true).resId);
        assertEquals(Integer.valueOf(R.string.EXIT_STRATEGY_ORDER_FILLED), rule("Filled", record, 10, true).resId);
        assertEquals(OrderActionAvailability.UNAVAILABLE, rule("Filled", record, 10, true).availability);
    }
}
