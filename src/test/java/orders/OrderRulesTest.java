package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order rules "c": the request the ticket sends and how the ticket reads the server's rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /** A server message: type, then tag/value pairs (tags as FieldTags numbers). */
    public static ActionContext reply(String type, Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=").append(type).append(FixUtils.SOH);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getTag()).append('=').append(tagValues[i + 1]).append(FixUtils.SOH);
        }
        return new ActionContext(sb.toString());
    }

    @Test
    public void rulesRequestNamesContractSideAndOptionalParts() {
        OrderRequest plain = OrderRequest.fromParams(new OrderRulesParams("265598@SMART", 'S', null, null));
        assertEquals("c", plain.getName());
        assertEquals("265598@SMART", plain.getField(FieldTags.CONID_EX.getTag()));
        assertEquals("S", plain.getField(FieldTags.SIDE.getTag()));
        // a new order's rules ask for no order id, type or close flag
        assertNull(plain.getField(FieldTags.ORDER_ID.getTag()));
        assertNull(plain.getField(FieldTags.CLOSE_POSITION.getTag()));

        OrderRequest modify = OrderRequest.fromParams(new OrderRulesParams("265598@SMART", 'B', null, null, Boolean.FALSE, 42L, "LMT", null));
        assertEquals("42", modify.getField(FieldTags.ORDER_ID.getTag()));
        assertEquals("LMT", modify.getField(FieldTags.ORDER_TYPE.getTag()));
        // false is sent (as 0), unlike a missing close flag
        assertEquals("0", modify.getField(FieldTags.CLOSE_POSITION.getTag()));
    }

    @Test
    public void rulesReplyGivesOrderTypesTifsAndPriceFormat() {
        OrderRulesResponse rules = OrderRulesResponse.fromData(reply("c",
                FieldTags.ORDER_TYPES, "MARKET;LIMIT/rth;STOP/rth;STOP_LIMIT/rth",
                FieldTags.TIFS, "DAY;GTC/LIMIT,STOP;XYZ",
                FieldTags.PRICE_DECIMALS, "2"));
        // the types come under their keys (LIMIT), not their order-message names (LMT)
        OrderTypeList types = rules.getOrderTypes(false);
        assertEquals(4, types.size());
        OrderType limit = types.findByType(OrderTypeToken.LIMIT);
        assertNotNull(limit);
        assertTrue(limit.allowsExtendedHours());
        assertFalse(types.findByType(OrderTypeToken.MARKET).allowsExtendedHours());

        // an unknown TIF is dropped; the others keep their order and are numbered without a gap
        List tifs = rules.getTifs();
        assertEquals(2, tifs.size());
        RoutingSpec gtc = (RoutingSpec) tifs.get(1);
        assertEquals(1, gtc.priority);
        assertEquals(2, gtc.orderTypes.size());
        assertEquals("12.35", rules.getPriceFormat().format(12.345));
        assertFalse(rules.isDisplayOnly());
    }

    @Test
    public void rulesReplyWithOnlyAnErrorKeepsTheError() {
        // no "D" or "DV" objects: the rules still carry the error for the ticket
        OrderRulesResponse rules = OrderRulesResponse.fromData(reply("c",
                FieldTags.PRICE_RULES, "{\"ERR\":\"No trading permissions\"}"));
        assertEquals("No trading permissions", rules.getPriceIncrementRules().getError());
    }
}
