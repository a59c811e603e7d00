package sab.gt.activity.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import control.Control;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.launch.StandInLogin;
import sso.AssoAuthenticator;
import ssoserver.SsoAction;

/**
 * IPO subscriptions: this build offers no entry (only the other build's trade launchpad tool, which calls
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

        assertTrue(signedInPage(url, "IpoSubscription").contains("Alice Example"));
    }

    /**
     * Crypto: no entry in this build either (the other build's launchpad tool and the account menu's item
     * open SsoAction.CRYPTO: TwsTradeLaunchpadFragment, CryptoPlusIntroDialogFragment); started as they start it, its
     * SSO login goes to the SSO server that the login options' SSO base URL names (the stand-in), not the fixed one.
     */
    @Test
    public void cryptoOpensTheSignedInPage() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        assertTrue(AssoAuthenticator.openSsoBrowser(app.top(), SsoAction.CRYPTO));
        String login = "http://127.0.0.1:" + app.server.getHttpPort() + "/sso/Login?";
        assertTrue("no crypto page: " + app.top(), app.follow(15000, () -> app.top() instanceof Gen2WebViewActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).startsWith(login)));
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(url, url.contains("action=CRYPTO") && url.contains("acct_id=U200001") && url.contains("session="));
        assertTrue(signedInPage(url, "CRYPTO").contains("Alice Example"));
    }

    /**
     * Event trader: this build offers no entry (only the other build's drawer item, NavMenuBuilder's
     * createSsoItem with SsoAction.forEventTrader(), shown when AllowedFeatures.isEventTradingEnabled: the logon's
     * ALLOW_EVENT_CONTRACTS bit and the "event_trading" A/B feature); started as it starts it, the SSO login for the
     * action opens in the device's browser beside the trading session (the "side_by_side" A/B feature).
     */
    @Test
    public void eventTraderOpensTheSignedInPageBesideTheSession() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        StandInLogin.installBrowser("http");

        assertTrue(AssoAuthenticator.openSsoBrowser(app.top(), SsoAction.forEventTrader()));
        Intent opened = null; // the browser's intent (the app's screens are started by StandInLogin.follow, which drops it)
        for (long end = System.currentTimeMillis() + 15000; opened == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue("no browser opened", opened != null && Intent.ACTION_VIEW.equals(opened.getAction()));
        String url = opened.getDataString();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + app.server.getHttpPort() + "/sso/Login?") && url.contains("action=EVENT_TRADER")
                && url.contains("acct_id=U200001") && url.contains("SIDEBYSIDE=1"));
        assertTrue("the trading session was left", app.top() instanceof RootContainerActivity && Control.getInstance().isLoggedIn());
        assertTrue(signedInPage(url, "EVENT_TRADER").contains("Alice Example"));
    }

    /** The stand-in's SSO: the session becomes the pages' cookie, then the action's page for the signed-in user. */
    private static String signedInPage(String url, String action) throws Exception {
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection sso = (HttpURLConnection) new URL(url).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertEquals("/portal/" + action, sso.getHeaderField("Location"));
        HttpURLConnection page = (HttpURLConnection) new URL(new URL(url), sso.getHeaderField("Location")).openConnection();
        assertEquals(200, page.getResponseCode());
        return new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
