package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alerts.AlertListenerWrapper;
import android.os.Looper;
import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import orders.list.LiveOrder;

/**
 * The alerts list screen's table: the alerts list reply reaches the table model through the
 * list logic (AlertsLogic) the model makes; the rows are the alerts in the order they were made (ALGO_CODE time), and a later list
 * (after a delete) replaces them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTableModelTest {

    private static ActionContext list(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=t").append(FixUtils.sohString);
        for (Object[] f : new Object[][]{{FieldTags.SUB_TYPE, "l"}, {FieldTags.FLAG, "1"}}) {
            sb.append(((FieldTags.ActionKey) f[0]).getNumber()).append('=').append(f[1]).append(FixUtils.sohString);
        }
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return new ActionContext(sb.toString());
    }

    private static Object[] alert(long id, String name, String created) {
        return new Object[]{FieldTags.ORDER_ID, id, FieldTags.ORDER_KEY, id, FieldTags.ALERT_ID, id,
                FieldTags.SYMBOL, name, FieldTags.ACTIVE, "1", FieldTags.ALGO_CODE, created};
    }

    private static Object[] concat(Object[]... parts) {
        List<Object> all = new ArrayList<>();
        for (Object[] p : parts) all.addAll(java.util.Arrays.asList(p));
        return all.toArray();
    }

    private static List<String> tickers(AlertsTableModel model) {
        List<String> out = new ArrayList<>();
        for (Object row : model.getItems()) {
            out.add(((LiveOrder) row).getTicker());
        }
        return out;
    }

    @Test
    public void listRepliesFillTheTable() {
        AlertsTableModel model = new AlertsTableModel(null);
        // what AlertsLogic.subscribe hands the alerts model for the current account
        model.getRowLogic().ordersModel.setListener(model.getRowLogic().getOrderListener());
        AlertListenerWrapper command = new AlertListenerWrapper(model.getRowLogic().ordersModel);

        command.process(list(concat(alert(2, "MSFT below 300", "20261203-10:00:00"),
                alert(1, "AAPL above 200", "20261201-10:00:00"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AAPL above 200", "MSFT below 300"), tickers(model));

        command.process(list(alert(2, "MSFT below 300", "20261203-10:00:00")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MSFT below 300"), tickers(model));
    }
}
