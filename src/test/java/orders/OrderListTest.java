package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.jaltavio.OrdersTradesSubscription;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.DirectDebitUtils;
import sab.gt.activity.jaltavio.OrdersTradesFragment;
import app.shared.util.BaseUIUtil;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import orders.list.OrderList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The orders list ("l"): the reply and its updates go through the orders command into the list's
 * rows (OrderRecord2 by order key), as the orders screen gets them, and the text a row shows for its order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    @Test
    public void snapshotFillsTheRowsAndAnUpdateChangesItsRow() {
        OrderList list = new OrderList();
        List<Object> updated = new ArrayList<>();
        List<Boolean> snapshots = new ArrayList<>();
        list.getModel().setListener(new OrdersListener2() {
            @Override public void onError(String errorText) { }
            @Override public void onOrders(List keys, boolean snapshot) { updated.addAll(keys); snapshots.add(snapshot); }
        });
        list.getModel().resetCache();
        OrdersCommand command = new OrdersCommand(list);

        // the whole list: flagged, one value of each tag per order, in order
        command.dispatch(OrderRulesTest.reply("l", FieldTags.REQUEST_ID, "9", FieldTags.FLAG, "1",
                FieldTags.ORDER_KEY, "1001", FieldTags.ORDER_ID, "1001", FieldTags.ORDER_STATUS, "Submitted", FieldTags.PRICE, "101.5",
                FieldTags.INSTRUMENT_KEY, "100001@NASDAQ", FieldTags.EXCHANGE_CODE, "",
                FieldTags.ORDER_KEY, "1002", FieldTags.ORDER_ID, "1002", FieldTags.ORDER_STATUS, "Filled", FieldTags.PRICE, "",
                FieldTags.INSTRUMENT_KEY, "", FieldTags.EXCHANGE_CODE, "ARCA"));
        Map<Long, OrderRecord2> rows = list.getModel().getOrdersById();
        assertEquals(2, rows.size());
        assertEquals("Submitted", rows.get(1001L).getOrderStatus());
        assertEquals(Double.valueOf(101.5), rows.get(1001L).getPrice());
        assertEquals("Filled", rows.get(1002L).getOrderStatus());
        assertEquals(Boolean.TRUE, snapshots.get(0));
        // the text a row shows after its symbol (the slot OrderPolicy's eligibility reads): the order's exchange,
        // from its instrument key, else its exchange code
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("NASDAQ", BaseUIUtil.getOrderText(context, rows.get(1001L)).toString());
        assertEquals("ARCA", BaseUIUtil.getOrderText(context, rows.get(1002L)).toString());

        // one changed order: its new values win, the ones it leaves out stay
        command.dispatch(OrderRulesTest.reply("l", FieldTags.REQUEST_ID, "9",
                FieldTags.ORDER_KEY, "1001", FieldTags.ORDER_ID, "1001", FieldTags.ORDER_STATUS, "Cancelled"));
        assertEquals("Cancelled", rows.get(1001L).getOrderStatus());
        assertEquals(Double.valueOf(101.5), rows.get(1001L).getPrice());
        assertEquals(Boolean.FALSE, snapshots.get(1));
        assertEquals(3, updated.size());
    }

    /** The orders and trades screen shown and left (its host detached): an invalidation sent meanwhile marks its pages stale. */
    @Test
    public void invalidationWhileTheOrdersScreenIsAwayIsKept() {
        OrdersTradesSubscription subscription = new OrdersTradesSubscription(new BaseSubscription.SubscriptionKey("OrdersTrades"));
        OrdersTradesFragment screen = new OrdersTradesFragment();
        subscription.bindFragment(screen);
        subscription.unbindFragment(screen);
        DirectDebitUtils.invalidateLorvaviaPages();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(subscription.getInvalidated().get());
    }
}
