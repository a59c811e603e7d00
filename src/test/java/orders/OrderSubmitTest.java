package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fix.message.ApiMessage;
import fix.message.SettingsStore;
import fix.tag.FieldTags;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order submit / modify "d": the message the ticket's order becomes, and the server's reply. */
@RunWith(RobolectricTestRunner.class)
public class OrderSubmitTest {

    /** An order as the ticket builds it (OrderEntryDataHolder.buildOrder's arguments). */
    static Order ticketOrder(OrderTypeToken type, char side, double limit, double stop) {
        return Order.create("DU12345", "265598@SMART", 10.0, null, null, null, type, side, limit, stop,
                "L7", null, "DAY", Boolean.FALSE, null, null, Boolean.FALSE, false);
    }

    static SettingsStore sent(Order order) {
        return SettingsStore.parse(OrderSubmitMessage.createRequestFor(order).getBody());
    }

    @Test
    public void orderBecomesSubmitMessageWithThePricesItsTypeUses() {
        ApiMessage request = OrderSubmitMessage.createRequestFor(ticketOrder(OrderTypeToken.LIMIT, 'B', 101.5, Double.MAX_VALUE));
        assertEquals("d", request.getName());
        SettingsStore limit = SettingsStore.parse(request.getBody());
        assertEquals("DU12345", limit.getString(FieldTags.ACCOUNT.getTag()));
        assertEquals("265598@SMART", limit.getString(FieldTags.CONID_EX.getTag()));
        assertEquals("B", limit.getString(FieldTags.SIDE.getTag()));
        assertEquals(10.0, Double.parseDouble(limit.getString(FieldTags.SIZE.getTag())), 0);
        assertEquals("LIMIT", limit.getString(FieldTags.ORDER_TYPE.getTag()));
        assertEquals(101.5, Double.parseDouble(limit.getString(FieldTags.LIMIT_PRICE.getTag())), 0);
        assertEquals("DAY", limit.getString(FieldTags.TIME_IN_FORCE.getTag()));
        assertEquals("L7", limit.getString(FieldTags.CLIENT_ORDER_ID.getTag()));
        // a new order names no order id; a limit order no stop price
        assertNull(limit.getString(FieldTags.ORDER_ID.getTag()));
        assertNull(limit.getString(FieldTags.STOP_PRICE.getTag()));

        // a stop order: the stop price only, although the ticket passes a limit price too
        SettingsStore stop = sent(ticketOrder(OrderTypeToken.STOP, 'S', 99.0, 95.25));
        assertEquals(95.25, Double.parseDouble(stop.getString(FieldTags.STOP_PRICE.getTag())), 0);
        assertNull(stop.getString(FieldTags.LIMIT_PRICE.getTag()));
        assertEquals("S", stop.getString(FieldTags.SIDE.getTag()));
    }

    @Test
    public void modifyCarriesTheOrderIdOfTheWorkingOrder() {
        Order modify = ticketOrder(OrderTypeToken.LIMIT, 'B', 100.0, Double.MAX_VALUE);
        modify.setCreatedAt(42L);
        assertEquals("42", sent(modify).getString(FieldTags.ORDER_ID.getTag()));
    }

    @Test
    public void submitReplyGivesOrderIdsAndPairsWarnings() {
        OrderSubmitMessage reply = new OrderSubmitMessage(OrderRulesTest.reply("d",
                FieldTags.REQUEST_ID, "5",
                FieldTags.ORDER_ID, "1001",
                FieldTags.CLIENT_ORDER_ID, "L7",
                FieldTags.WARNING_KEY, "price",
                FieldTags.WARNING_VALUE, "The price is far from the market"));
        assertEquals(Long.valueOf(1001), reply.getOrderId());
        assertEquals("5", reply.getRequestId());
        List entries = reply.getOrderEntries();
        assertEquals(1, entries.size());
        OrderSubmitMessage.OrderEntry entry = (OrderSubmitMessage.OrderEntry) entries.get(0);
        assertEquals(Long.valueOf(1001), entry.getOrderId());
        assertEquals("L7", entry.getLocalOrderId());
        Map warnings = reply.getWarnings();
        assertEquals("The price is far from the market", ((OrderSubmitMessage.OrderWarning) warnings.get("price")).getText());

        // no warning value: no warnings at all
        assertNull(new OrderSubmitMessage(OrderRulesTest.reply("d", FieldTags.ORDER_ID, "1002",
                FieldTags.WARNING_KEY, "price")).getWarnings());
    }
}
