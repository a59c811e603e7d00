package sab.gt.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.io.InputStream;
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
 * The home page: a user whose web apps include "home" (hana, the stand-in's "homepage" account) starts on
 * Home, the bottom navigation's first item; its web view loads the home web app's address with the SSO session, and
 * the stand-in answers it with the user's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class HomepageJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void homeIsTheFirstScreenAndLoadsTheHomePage() throws Exception {
        app = new StandInLogin();
        app.mainScreen("hana", "homepage");
        BottomNavigationView nav = (BottomNavigationView) app.find(R.id.bottomNavigation);
        assertEquals("Home", nav.getMenu().findItem(nav.getSelectedItemId()).getTitle().toString());

        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/home";
        View holder = app.find(R.id.fragment_holder);
        assertTrue("home page was not loaded: " + CalendarFlowTest.loadedUrl(holder), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(holder);
            return url != null && url.startsWith(page) && url.contains("session=");
        }));
        HttpURLConnection c = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(holder)).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hana Example"));
        }
    }
}
