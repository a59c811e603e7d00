package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Editing an alert: the details reply ("t" sub type d: the alert's fields, then one group
 * per condition) becomes the AlertInfo the editor shows, and saving sends it back ("t", ACTION s)
 * with its conditions.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDetailsTest {

    @Test
    public void detailsReplyBecomesTheEditedAlertAndSavesBack() {
        AlertDetailsRequest details = new AlertDetailsRequest();
        details.process(new ActionContext(AlertsModelTest.reply(FieldTags.SUB_TYPE, "d", FieldTags.EXISTS, "1",
                FieldTags.ORDER_ID, 11, FieldTags.ALERT_NAME, "AAPL up", FieldTags.ACCOUNT, "U100",
                FieldTags.TIF, "GTC", FieldTags.CONDITION_SIZE, 2,
                FieldTags.CONDITION_TYPE, 1, FieldTags.CONID_EX, "265598@SMART", FieldTags.OPERATOR, ">=",
                FieldTags.VALUE, "190.5", FieldTags.LOGIC_BIND, "a",
                FieldTags.CONDITION_TYPE, 3, FieldTags.CONID_EX, "265598@SMART", FieldTags.OPERATOR, "<=",
                FieldTags.VALUE, "200", FieldTags.LOGIC_BIND, "n")));

        assertTrue(details.exists);
        AlertInfo alert = details.getAlertInfo();
        assertEquals(Long.valueOf(11), alert.getAlertId());
        assertEquals("AAPL up", alert.getAlertName());
        assertEquals("U100", alert.getAccount());
        assertEquals(2, alert.getConditions().size());
        AlertInfo.Condition second = (AlertInfo.Condition) alert.getConditions().get(1);
        assertEquals(Integer.valueOf(3), second.getType());
        assertEquals("<=", second.operator);
        assertEquals("200", second.getValue());

        String save = AlertRequest2.newSendRequest(alert).toString();
        assertTrue(save, save.contains(FieldTags.ACTION.getNumber() + "=s"));
        assertTrue(save, save.contains(FieldTags.ORDER_ID.getNumber() + "=11"));
        assertTrue(save, save.contains(FieldTags.CONDITION_SIZE.getNumber() + "=2"));
        assertTrue(save, save.contains(FieldTags.OPERATOR.getNumber() + "=>="));
        assertTrue(save, save.contains(FieldTags.VALUE.getNumber() + "=200"));
    }
}
