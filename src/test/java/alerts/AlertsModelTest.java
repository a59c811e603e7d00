package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import orders.OrdersListener2;

/**
 * The alerts list: the lookup request ("t", ACTION l) and its reply ("t" sub type l: value n
 * of each tag belongs to alert n) as the alerts model parses it into alert records.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsModelTest {

    static String reply(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=t").append(FixUtils.sohString);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return sb.toString();
    }

    @Test
    public void listReplyBecomesAlertRecords() {
        AlertsModel model = new AlertsModel();
        List<Object> updated = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        model.setListener(new OrdersListener2() {
            @Override public void onError(String errorText) { errors.add(errorText); }
            @Override public void onOrders(List ordersList, boolean snapshot) { updated.addAll(ordersList); }
        });
        // the command the lookup registers (AlertsModel.resubscribe)
        AlertListenerWrapper command = new AlertListenerWrapper(model);
        command.process(new ActionContext(reply(FieldTags.SUB_TYPE, "l", FieldTags.FLAG, "1",
                FieldTags.ORDER_ID, 11, FieldTags.ALERT_ID, 11, FieldTags.SYMBOL, "AAPL", FieldTags.ACTIVE, "1",
                FieldTags.ORDER_ID, 12, FieldTags.ALERT_ID, 12, FieldTags.SYMBOL, "MSFT", FieldTags.ACTIVE, "0")));

        assertEquals(2, updated.size());
        assertEquals(2, model.getCache().size());
        List<String> tickers = new ArrayList<>();
        for (Object key : updated) {
            Alert a = (Alert) model.findState(key);
            tickers.add(a.getTicker() + (a.isActive() ? "+" : "-"));
        }
        assertEquals(List.of("AAPL+", "MSFT-"), tickers);

        // a failed reply reaches the list's listener as an error
        command.process(new ActionContext(reply(FieldTags.SUB_TYPE, "l", FieldTags.ERROR_FIELD, "1",
                FieldTags.MESSAGE_FIELD, "no alerts service")));
        assertEquals(List.of("no alerts service"), errors);
    }

    @Test
    public void requestsCarryTheirActionAndAlertId() {
        String lookup = AlertRequest2.newLookupRequest("U100").toString();
        assertTrue(lookup, lookup.contains(FieldTags.ACTION.getNumber() + "=l"));
        assertTrue(lookup, lookup.contains(FieldTags.ACCOUNT_ID.getNumber() + "=U100"));

        String activate = AlertRequest2.newAlertStatusRequest(11L, true, false).toString();
        assertTrue(activate, activate.contains(FieldTags.ACTION.getNumber() + "=a"));
        assertTrue(activate, activate.contains(FieldTags.ALERT_ID.getNumber() + "=11"));
        assertTrue(AlertRequest2.newAlertStatusRequest(11L, true, true).toString()
                .contains(FieldTags.ALERT_ID.getNumber() + "=-1"));

        String delete = AlertRequest2.newCancelRequest(12L, false).toString();
        assertTrue(delete, delete.contains(FieldTags.ACTION.getNumber() + "=c"));
        assertTrue(delete, delete.contains(FieldTags.ALERT_ID.getNumber() + "=12"));
        assertFalse(delete, delete.contains(FieldTags.ACTION.getNumber() + "=s"));
    }
}
