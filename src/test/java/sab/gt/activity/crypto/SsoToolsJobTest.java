package sab.gt.activity.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.app.launch.StandInLogin;
import sso.AssoAuthenticator;
import ssoserver.SsoAction;

/**
 * IPO subscriptions (job 36): this build offers no entry (only the other build's trade launchpad tool, which calls
 * AssoAuthenticator.openSsoBrowser with SsoAction.IPO_SUBSCRIPTION: TwsTradeLaunchpadFragment); started as it starts
 * it, the app's web view screen opens the stand-in's SSO login for the action, signed in for alice's account, which
 * sets the session's cookie and hands on to the IPO page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SsoToolsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void ipoSubscriptionsOpenTheSignedInPage() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        assertTrue(AssoAuthenticator.openSsoBrowser(app.top(), SsoAction.IPO_SUBSCRIPTION));
        String login = "http://127.0.0.1:" + app.server.getHttpPort() + "/sso/Login?";
        assertTrue("no IPO page: " + app.top(), app.follow(15000, () -> app.top() instanceof Gen2WebViewActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).startsWith(login)));
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(url, url.contains("action=IpoSubscription") && url.contains("acct_id=U200001") && url.contains("session="));

        // the stand-in's SSO: the session becomes the pages' cookie, then the action's page for the signed-in user
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection sso = (HttpURLConnection) new URL(url).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertEquals("/portal/IpoSubscription", sso.getHeaderField("Location"));
        HttpURLConnection page = (HttpURLConnection) new URL(new URL(url), sso.getHeaderField("Location")).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Alice Example"));
    }
}
