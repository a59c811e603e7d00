package orders;

import static org.junit.Assert.assertEquals;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import orders.list.OrderList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The orders list ("l"): the reply and its updates go through the orders command into the list's
 * rows (OrderRecord2 by order key), as the orders screen gets them.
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
                FieldTags.ORDER_KEY, "1002", FieldTags.ORDER_ID, "1002", FieldTags.ORDER_STATUS, "Filled", FieldTags.PRICE, ""));
        Map<Long, OrderRecord2> rows = list.getModel().getOrdersById();
        assertEquals(2, rows.size());
        assertEquals("Submitted", rows.get(1001L).getOrderStatus());
        assertEquals(Double.valueOf(101.5), rows.get(1001L).getPrice());
        assertEquals("Filled", rows.get(1002L).getOrderStatus());
        assertEquals(Boolean.TRUE, snapshots.get(0));

        // one changed order: its new values win, the ones it leaves out stay
        command.dispatch(OrderRulesTest.reply("l", FieldTags.REQUEST_ID, "9",
                FieldTags.ORDER_KEY, "1001", FieldTags.ORDER_ID, "1001", FieldTags.ORDER_STATUS, "Cancelled"));
        assertEquals("Cancelled", rows.get(1001L).getOrderStatus());
        assertEquals(Double.valueOf(101.5), rows.get(1001L).getPrice());
        assertEquals(Boolean.FALSE, snapshots.get(1));
        assertEquals(3, updated.size());
    }
}
