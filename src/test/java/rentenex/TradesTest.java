package rentenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trades "j" (Control.sendIcRequest's handler): one TradeRecord per trade, each opened by its UNIQUE_KEY. */
@RunWith(RobolectricTestRunner.class)
public class TradesTest {

    @Test
    public void tradesReplyGivesOneRecordPerTrade() {
        List<MessageResult> results = new ArrayList<>();
        MessageCallbackAdapter handler = new MessageCallbackAdapter(new MessageCallback() {
            @Override public void onMessage(MessageResult tradeList) { results.add(tradeList); }
            @Override public void onFail(String error) { }
        });
        handler.dispatch(orders.OrderRulesTest.reply("j", FieldTags.REQUEST_ID, "12",
                FieldTags.UNIQUE_KEY, "E1", FieldTags.ORDER_ID, "1001", FieldTags.SYMBOL, "AAPL", FieldTags.SIDE, "B",
                FieldTags.QUANTITY, "10", FieldTags.PRICE, "101.5", FieldTags.COMMISSION, "1.00",
                FieldTags.UNIQUE_KEY, "E2", FieldTags.ORDER_ID, "1002", FieldTags.SYMBOL, "MSFT", FieldTags.SIDE, "S",
                FieldTags.QUANTITY, "5", FieldTags.PRICE, "300.25", FieldTags.COMMISSION, "1.00"));
        MessageResult result = results.get(0);
        assertFalse(result.isRejected());
        assertEquals(2, result.getFields().size());
        TradeRecord first = (TradeRecord) result.getFields().get(0);
        TradeRecord second = (TradeRecord) result.getFields().get(1);
        assertEquals("AAPL", first.getSymbol());
        assertEquals("B", first.getSide());
        assertEquals("10", first.getQuantity());
        assertEquals(Double.valueOf(101.5), first.getPrice());
        assertEquals("1001", first.getOrderId());
        assertEquals("MSFT", second.getSymbol());
        assertEquals("S", second.getSide());
        assertEquals(Double.valueOf(300.25), second.getPrice());
    }
}
