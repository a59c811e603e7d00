package sab.gt.impact.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import app.activity.debug.DebugActivity;
import app.melneno.actions.ShowContactUsAction;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils2;
import app.shared.web.WebAppParams;
import java.util.Collections;
import com.google.android.material.tabs.TabLayout;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.debug.lorvavia.LorvaViaErrorsActivity;
import sab.gt.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The support and legal pages (job 56) and the debug screens (jobs 61, 53). This build shows no entry to them (the
 * help item needs restricted features and the legal item a standard build, ImpactMenuItems; the debug item needs
 * debug keys, NavMenuBuilder): each is started with the intent of its first-commit menu item, the rest runs by taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SupportScreensJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void legalPageLoads() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, ImpactLegalActivity.class));

        assertTrue("no legal page: " + CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view));
            return app.top() instanceof ImpactLegalActivity && url != null && url.contains("disclosure");
        }));
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
    }

    @Test
    public void debugScreenOpensTheAuthenticatorErrors() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, DebugActivity.class));
        assertTrue("no debug screen", app.follow(10000, () -> app.top() instanceof DebugActivity && app.find(R.id.tabLayout) != null));
        // the authenticator errors page (its tab: the key errors alert), whose button opens the errors screen
        TabLayout tabs = (TabLayout) app.find(R.id.tabLayout);
        tabs.getTabAt(4).view.performClick();
        assertTrue("no key errors page", app.follow(5000, () -> withText(app.find(R.id.viewPager), "Ok") != null
                && withText(app.find(R.id.viewPager), "Ok").isShown()));
        withText(app.find(R.id.viewPager), "Ok").performClick();
        assertTrue("no errors screen", app.follow(10000, () -> app.top() instanceof LorvaViaErrorsActivity));
    }

    @Test
    public void supportPageLoadsWithItsContactUsButton() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        // ImpactMenuItems' HELP item (shown when OrderPolicy.isFeatureRestricted()): the FAQ web app's support page
        main.startActivity(BaseUIUtil.createIntent(main, FAQWebAppActivity.class).putExtra("sab.gt.activity.webapp.url.data",
                new WebAppParams().setBaseUrl(LinksUtils2.getFaqUrl()).setRelUrl("alvonor_support")
                        .setDisplayRules(Collections.singletonList(ShowContactUsAction.SHOW_CONTACT_US.tag))));
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/portal.proxy/v1/portal/faq/tag/alvonor_support";
        assertTrue("no support page: " + CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view));
            return app.top() instanceof FAQWebAppActivity && url != null && url.startsWith(page);
        }));
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());

        // with its contact-us button in the toolbar (the display rule SHOW_CONTACT_US)
        View contactUs = app.find(R.id.contact_us_tool);
        assertTrue("no contact-us button", contactUs != null && contactUs.isShown());
    }
}
