package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Order status "m" of a working order (the callback Control.sendOrderCount registers): the order's
 * fields reach the order screen, a cancelled status is told apart, and an unmatched "d" reply is
 * taken only for the order the callback watches.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {

    static class Watcher implements OrderStatusCallback {
        final List<OrderStatus2> statuses = new ArrayList<>();
        final List<Map> warnings = new ArrayList<>();
        @Override public void onError(String error) { }
        @Override public void onTimeout() { }
        @Override public void onStatus(Map w, Long a, Long b, String c, String d) { warnings.add(w); }
        @Override public void onResponse(OrderStatus2 orderStatus) { statuses.add(orderStatus); }
        @Override public Long orderId() { return 1001L; }
    }

    @Test
    public void statusMessageGivesTheOrderFieldsAndTheCancelledMode() {
        Watcher watcher = new Watcher();
        OrderResponseCallback callback = new OrderResponseCallback(watcher, true);
        callback.dispatch(OrderRulesTest.reply("m", FieldTags.STATUS_MODE, "Q", FieldTags.ORDER_ID, "1001",
                FieldTags.ORDER_STATUS, "Submitted", FieldTags.SIDE, "B", FieldTags.ORDER_TYPE, "LMT", FieldTags.CUM_FILL, "0"));
        OrderStatus2 working = watcher.statuses.get(0);
        assertEquals("Submitted", working.getField(FieldTags.ORDER_STATUS.getTag()));
        assertEquals("LMT", working.getField(FieldTags.ORDER_TYPE.getTag()));
        assertEquals("1001", working.getField(FieldTags.ORDER_ID.getTag()));
        assertFalse(working.isCancelled());

        callback.dispatch(OrderRulesTest.reply("m", FieldTags.STATUS_MODE, "C", FieldTags.ORDER_ID, "1001",
                FieldTags.ORDER_STATUS, "Cancelled"));
        assertTrue(watcher.statuses.get(1).isCancelled());
    }

    @Test
    public void unmatchedSubmitReplyIsTakenOnlyForTheWatchedOrder() {
        Watcher watcher = new Watcher();
        OrderResponseCallback callback = new OrderResponseCallback(watcher, true);
        assertFalse(callback.handleIfMatches(OrderRulesTest.reply("d", FieldTags.ORDER_ID, "7")));
        // the watched order without warnings: taken, nothing reported
        assertTrue(callback.handleIfMatches(OrderRulesTest.reply("d", FieldTags.ORDER_ID, "1001")));
        assertTrue(watcher.warnings.isEmpty());
        assertTrue(callback.handleIfMatches(OrderRulesTest.reply("d", FieldTags.ORDER_ID, "1001",
                FieldTags.WARNING_KEY, "size", FieldTags.WARNING_VALUE, "Large order")));
        assertEquals(1, watcher.warnings.size());
    }
}
