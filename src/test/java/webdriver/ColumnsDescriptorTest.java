package webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import app.layouts.ColumnFactory;
import app.shared.ui.table.AskSizeColumn;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.BidSizeColumn;
import app.shared.ui.table.Column;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login's DL reply (web app descriptor files) gives the REST web apps their URLs: the calendar
 * page and the other REST web apps are found by type afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnsDescriptorTest {

    private static JSONObject dlReply(String webappsFile) throws Exception {
        JSONObject file = new JSONObject().put("FN", "webapps").put("FV", "7").put("JD", webappsFile);
        return new JSONObject().put("T", "DL").put("P", new JSONObject().put("FL", new JSONArray().put(file)));
    }

    @Test
    public void downloadedWebAppsFileDescribesTheRestWebApps() throws Exception {
        // a device has an Android id (the key seed of the stored files' names); Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468");
        app.client.Client.getInstance(); // the app's client (its key store names the stored files), as the platform makes it
        JSONArray apps = new JSONArray()
                .put(new JSONObject().put("type", "calendar").put("url", "http://127.0.0.1:1/webapps/calendar").put("sso", false))
                .put(new JSONObject().put("type", "markets").put("url", "http://127.0.0.1:1/webapps/markets").put("sso", true))
                .put(new JSONObject().put("type", "no_such_app").put("url", "http://127.0.0.1:1/x"))
                .put(new JSONObject().put("type", "news-reader"));
        ColumnsDescriptor.parse(dlReply(new JSONObject().put("webapps", apps).toString()));

        RestWebAppDescriptor calendar = RestWebAppDescriptor.byType(RestWebAppType.CALENDAR);
        assertEquals("http://127.0.0.1:1/webapps/calendar", calendar.getUrlSpec().getBaseUrl());
        assertTrue(calendar.getUrlSpec().isSkipSsoAuthentication());
        assertFalse(RestWebAppDescriptor.byType(RestWebAppType.MARKETS).getUrlSpec().isSkipSsoAuthentication());
        // an entry without a URL describes nothing
        assertNull(RestWebAppDescriptor.byType(RestWebAppType.byCodeName("news-reader")));
        assertEquals("7", WebAppDescriptorsMetaData.WEBAPPS.fileVersion());

        // a later reply without the file (unchanged on the server) keeps the stored one
        ColumnsDescriptor.parse(new JSONObject().put("T", "DL").put("P", new JSONObject().put("FL", new JSONArray()
                .put(new JSONObject().put("FN", "webapps").put("FV", "7")))));
        assertEquals("http://127.0.0.1:1/webapps/calendar",
                RestWebAppDescriptor.byType(RestWebAppType.CALENDAR).getUrlSpec().getBaseUrl());

        // a file without a webapps section leaves the descriptors as they were
        ColumnsDescriptor.parse(dlReply("{\"other\": []}"));
        assertTrue(RestWebAppDescriptor.byType(RestWebAppType.CALENDAR) != null);
    }

    @Test
    public void savedLayoutRestoresItsAskAndBidSizeColumns() {
        ColumnFactory.install(); // as the app's start does
        // a saved layout (as the user's storage keeps it) whose base columns are the quote's ask size and bid size
        String saved = "related" + BaseLayoutManager.FIELD_DELIM + "RELATED_POSITIONS" + BaseLayoutManager.FIELD_DELIM
                + "q.ask.sz" + BaseLayoutManager.ITEM_DELIM + "q.bid.sz" + BaseLayoutManager.SECTION_DELIM + "-";
        List<?> columns = BaseLayoutManager.getInstance().readLayout(saved).getDefaultColumns();
        assertTrue(columns.get(0) instanceof AskSizeColumn);
        assertTrue(columns.get(1) instanceof BidSizeColumn);
        assertEquals("q.ask.sz", ((Column) columns.get(0)).getKey());
        assertEquals("q.bid.sz", ((Column) columns.get(1)).getKey());
    }
}
