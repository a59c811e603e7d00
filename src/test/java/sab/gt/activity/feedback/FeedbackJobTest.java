package sab.gt.activity.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Dialog;
import android.view.View;
import app.activity.base.BaseActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Feedback from the app's start: the server lists the feedback web app's link, so the drawer offers
 * "Send feedback or report a bug"; its sheet loads the feedback web app's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class FeedbackJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void drawerFeedbackRowOpensTheFeedbackPage() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        main.getTwsToolbar().getNavigationView().performClick();
        app.follow(500, () -> false);
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Send feedback or report a bug"));
        assertFeedbackPage(app);
    }

    /** The feedback sheet shows the feedback web app's page, which the stand-in serves. */
    public static void assertFeedbackPage(StandInLogin app) throws Exception {
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/feedback";
        assertTrue("no feedback page", app.follow(15000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            String url = sheet == null || !sheet.isShowing() ? null : CalendarFlowTest.loadedUrl(sheet.findViewById(R.id.tws_web_view));
            return url != null && url.startsWith(page);
        }));
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(
                ShadowDialog.getLatestDialog().findViewById(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
        assertTrue(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("feedback"));
    }
}
