package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.alerts.AlertsUtility;
import app.flags.MtaAlertTool;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The trading assistant's alert: it is asked for by the assistant's tool id (TID, no alert id; mode S
 * for the screen's request, Q otherwise); the reply's tool id (TOLL_ID, text) is kept only when it is a number
 * and goes back with the saved alert, which is how the server tells the assistant's alert from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class MtaAlertRulesTest {

    private static AlertInfo details(String tool) {
        AlertDetailsRequest details = new AlertDetailsRequest();
        details.process(new ActionContext(AlertsModelTest.reply(FieldTags.SUB_TYPE, "d", FieldTags.EXISTS, "1",
                FieldTags.ORDER_ID, 1000000, FieldTags.ALERT_NAME, "Trading assistant", FieldTags.ACCOUNT, "DU100001",
                FieldTags.TOLL_ID, tool, FieldTags.CONDITION_SIZE, 0)));
        return details.getAlertInfo();
    }

    @Test
    public void assistantAlertIsAskedAndSavedByItsToolId() {
        String screen = AlertRequest2.newRangeRequest(MtaAlertTool.getDefaultId(), true).toString();
        assertTrue(screen, screen.contains(FieldTags.TID.getNumber() + "=55834574848"));
        assertTrue(screen, screen.contains(FieldTags.REQUEST_MODE.getNumber() + "=S"));
        assertFalse(screen, screen.contains(FieldTags.ALERT_ID.getNumber() + "="));
        String quiet = AlertRequest2.newRangeRequest(MtaAlertTool.getDefaultId(), false).toString();
        assertTrue(quiet, quiet.contains(FieldTags.REQUEST_MODE.getNumber() + "=Q"));

        AlertInfo alert = details("55834574848");
        assertEquals(Long.valueOf(55834574848L), alert.tollId);
        String save = AlertRequest2.newSendRequest(alert).toString();
        assertTrue(save, save.contains(FieldTags.TOLL_ID.getNumber() + "=55834574848"));
        assertTrue(save, save.contains(FieldTags.ORDER_ID.getNumber() + "=1000000"));

        AlertInfo unreadable = details("TA-1");
        assertNull(unreadable.tollId);
        String plain = AlertRequest2.newSendRequest(unreadable).toString();
        assertFalse(plain, plain.contains(FieldTags.TOLL_ID.getNumber() + "="));
    }

    /** The assistant's time zone is matched in the allowed list by its whole id, not by an id it begins with. */
    @Test
    public void allowedTimeZoneMatchesTheWholeId() {
        assertTrue(AlertsUtility.matchesTimezoneId("EST (EST5EDT)", "EST5EDT"));
        assertFalse(AlertsUtility.matchesTimezoneId("EST (EST5EDT)", "EST"));
        assertFalse(AlertsUtility.matchesTimezoneId("GMT+10:00 (Etc/GMT-10)", "Etc/GMT-1"));
    }
}
