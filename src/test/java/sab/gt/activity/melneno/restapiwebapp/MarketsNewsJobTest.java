package sab.gt.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.config.AppServices;
import app.shared.web.WebAppParams;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.launch.StandInLogin;

/**
 * Jobs 21 (markets) and 22 (searchable news) logged in on the in-process stand-in: each screen, opened as the app's
 * screen registry gives it (NavMenuBuilder's MARKETS and NEWS_AND_RESEARCH items), takes its page from the login's web
 * apps file and loads it with the SSO session of the login's session token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class MarketsNewsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private void loads(Intent screen, String type) {
        app.top().startActivity(screen);
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/" + type;
        boolean loaded = app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
            return url != null && url.startsWith(page) && url.contains("userid=demo") && url.contains("session=");
        });
        assertTrue(type + " page was not loaded: " + app.top() + " "
                + CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()), loaded);
    }

    @Test
    public void marketsAndNewsPagesLoad() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        loads(new Intent(main, AppServices.screens().marketsActivity()), "markets");
        loads(AppServices.screens().newsIntent(main, new WebAppParams()), "searchable_news");
    }
}
