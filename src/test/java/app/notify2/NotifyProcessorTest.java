package app.notify2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.client.Client;
import app.notify.NotifyManager;
import com.connection.fix.FixUtils;
import fix.message.ActionContext;
import fix.tag.FieldTags;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server notifications: the "u" messages the dispatcher hands the session's notify
 * processor (the login subscription's NotifyManager, registered with Control) go by SUBMSG_TYPE to
 * the bulletins (B), the property store (U) and the content limit (F); unknown or missing types are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyProcessorTest {

    private static ActionContext u(Object... tagValues) {
        StringBuilder sb = new StringBuilder("35=u").append(FixUtils.sohString);
        for (int i = 0; i < tagValues.length; i += 2) {
            sb.append(((FieldTags.ActionKey) tagValues[i]).getNumber()).append('=').append(tagValues[i + 1])
                    .append(FixUtils.sohString);
        }
        return new ActionContext(sb.toString());
    }

    @Test
    public void notificationsReachTheirHandlers() {
        NotifyManager notify = Client.getInstance().getConnection().webViewManager;

        notify.dispatch(u(FieldTags.SUBMSG_TYPE, "B", FieldTags.BULLETIN_ID, 7, FieldTags.TITLE, "Maintenance",
                FieldTags.BULLETIN_TYPE, "TEXT", FieldTags.TEXT, "Down at 23:00"));
        notify.dispatch(u(FieldTags.SUBMSG_TYPE, "U", FieldTags.PROPERTY_KEY, "fyi.enabled", FieldTags.PROPERTY_VALUE, "1"));
        notify.dispatch(u(FieldTags.TITLE, "no sub type"));
        notify.dispatch(u(FieldTags.SUBMSG_TYPE, "?", FieldTags.TITLE, "unknown"));
        shadowOf(Looper.getMainLooper()).idle();

        Bulletin b = notify.bulletinsHandler().getBulletinById(7);
        assertEquals("Maintenance", b.title);
        assertEquals("Down at 23:00", b.text);
        assertEquals(1, notify.bulletinsHandler().size());
        assertEquals("1", notify.getProperty("fyi.enabled"));
        assertNull(notify.getProperty("no sub type"));
        assertTrue(notify.bulletinsHandler().hasBulletins());
    }
}
