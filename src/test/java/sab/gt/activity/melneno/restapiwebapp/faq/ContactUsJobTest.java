package sab.gt.activity.melneno.restapiwebapp.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Support and contact us from the app's start: the server gives rita the "restriction" feature, so the
 * drawer offers Support (ImpactMenuItems' HELP row); its FAQ page shows the contact-us button, which opens the
 * customer-service ticket page through SSO (SsoAction.CS_WEB_TICKET). Each page is checked by the URL its web view
 * loads and the stand-in's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ContactUsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static int answer(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void supportPageOpensContactUs() throws Exception {
        // the device's web view (its provider package), which Robolectric's device lacks
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("rita", "restricted1");
        main.getTwsToolbar().getNavigationView().performClick();
        app.follow(500, () -> false);
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Support"));
        String base = "http://127.0.0.1:" + app.server.getHttpPort();
        assertTrue("no support page", app.follow(10000, () -> app.top() instanceof FAQWebAppActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).startsWith(base + "/portal.proxy/v1/portal/faq/tag/")));
        assertEquals(200, answer(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))));

        // the page's display rules show the toolbar's contact-us tool: an icon of a size a finger can tap
        View contactUs = app.find(R.id.contact_us_tool);
        assertTrue("no contact-us tool on screen", app.follow(5000, () -> contactUs.isShown() && contactUs.getWidth() > 0
                && contactUs.getHeight() > 0 && contactUs instanceof ImageView && ((ImageView) contactUs).getDrawable() != null));
        StandInLogin.tap(contactUs);
        assertTrue("no contact us page", app.follow(10000, () -> app.top() instanceof Gen2WebViewActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).startsWith(base + "/sso/Login?")));
        String ticket = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(ticket, ticket.contains("action=CS_WEB_TICKET"));
        // the action's reference code is the page's title
        assertEquals("Help", ((TextView) ((BaseActivity<?>) app.top()).getTwsToolbar().getTitleView()).getText().toString());
        // the stand-in's SSO: the session becomes the web pages' cookie, then the portal page
        HttpURLConnection sso = (HttpURLConnection) new URL(ticket).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertTrue(sso.getHeaderField("Set-Cookie").startsWith("SSO="));
        assertEquals("/portal/CS_WEB_TICKET", sso.getHeaderField("Location"));
    }
}
