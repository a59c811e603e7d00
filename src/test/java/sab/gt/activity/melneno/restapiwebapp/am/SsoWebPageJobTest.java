package sab.gt.activity.melneno.restapiwebapp.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.view.View;
import android.view.ViewGroup;
import app.activity.base.BaseActivity;
import app.shared.ui.TwsToolbar;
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
import sab.gt.impact.setting.ImpactSettingsActivity;

/**
 * A generic SSO web page from the app's start: Settings' user settings row opens the app's web view screen
 * (Gen2WebViewActivity) on the stand-in's SSO login for the page (action=Settings), which sets the session's cookie and
 * hands on to the user's portal page of that action; the page shows in the screen's content, below its title bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SsoWebPageJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void userSettingsPageLoadsThroughSso() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        main.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && app.find(R.id.settings) != null && ((ViewGroup) app.find(R.id.settings)).getChildCount() > 0));
        ((View) withText(app.find(R.id.settings), "User settings").getParent().getParent()).performClick();

        String base = "http://127.0.0.1:" + app.server.getHttpPort();
        assertTrue("no SSO page: " + CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()), app.follow(10000, () -> app.top() instanceof Gen2WebViewActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).startsWith(base + "/sso/Login?")));
        String page = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(page, page.contains("action=Settings"));
        for (View v = app.find(R.id.tws_web_view); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertFalse("the page stands in the title bar", v instanceof TwsToolbar);
        }
        HttpURLConnection sso = (HttpURLConnection) new URL(page).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertTrue(sso.getHeaderField("Set-Cookie").startsWith("SSO="));
        // the portal page of the action it hands on to, for the session's user
        assertEquals("/portal/Settings", sso.getHeaderField("Location"));
        HttpURLConnection portal = (HttpURLConnection) new URL(base + sso.getHeaderField("Location")).openConnection();
        portal.setRequestProperty("Cookie", sso.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(200, portal.getResponseCode());
        String html = new String(portal.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h1>Settings</h1>") && html.contains("DU100001"));
    }
}
