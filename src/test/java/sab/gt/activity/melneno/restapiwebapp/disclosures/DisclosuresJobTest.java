package sab.gt.activity.melneno.restapiwebapp.disclosures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.config.AppServices;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Disclosures. Nothing in this build shows an entry, so the screen is started with the intent the app's own
 * registry builds for it (AppServices.getTwoArgIntentProvider); its web view loads the impact
 * dashboard web app's disclosure page, which the stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DisclosuresJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void disclosuresLoadTheirPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(AppServices.getTwoArgIntentProvider().createIntent(main, null, null));
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/impact_dashboard/disclosure";
        boolean loaded = app.follow(15000, () -> {
            String url = app.top() instanceof DisclosuresActivity ? CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)) : null;
            return url != null && url.startsWith(page);
        });
        assertTrue("no disclosures page: " + app.top() + " " + CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)), loaded);
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
        assertTrue(new String(answer.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("impact_dashboard/disclosure"));
    }
}
