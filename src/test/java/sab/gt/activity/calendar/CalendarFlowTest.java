package sab.gt.activity.calendar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import calendar.CalendarFragmentSubscription;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

/**
 * The calendar, logged in on the in-process stand-in: the login's web apps file (the "et" DL reply)
 * describes the calendar, and the calendar screen (opened as the trade launchpad opens it) takes
 * its page's address from that description, then loads the page with the SSO parameters the login's session token
 * (SRP) obtains from the stand-in's SSO server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class CalendarFlowTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static CalendarFragmentSubscription calendarOf(Activity activity) {
        for (Fragment container : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            for (Fragment child : container.getChildFragmentManager().getFragments()) {
                if (child instanceof CalendarFragment) return ((CalendarFragment) child).getSubscription();
            }
        }
        return null;
    }

    @Test
    public void calendarScreenTakesTheDescribedPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        RestWebAppDescriptor calendar = RestWebAppDescriptor.byType(RestWebAppType.CALENDAR);
        assertNotNull("the login described no calendar", calendar);
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/calendar";
        assertTrue(calendar.getUrlSpec().getBaseUrl(), calendar.getUrlSpec().getBaseUrl().startsWith(page));

        CalendarActivity.startCalendarActivity(main);
        assertTrue("no calendar page address", app.follow(10000, () -> app.top() instanceof CalendarActivity
                && calendarOf(app.top()) != null && calendarOf(app.top()).urlLogic != null
                && calendarOf(app.top()).urlLogic.getUrlPrefix() != null));
        String prefix = calendarOf(app.top()).urlLogic.getUrlPrefix();
        assertTrue(prefix, prefix.startsWith(page));

        // the page loads with the SSO session of the login's session token (SRP K, challenge answered at the SSO server)
        assertTrue("the calendar page was not loaded", app.follow(15000, () -> loadedUrl(app.top().getWindow().getDecorView()) != null));
        String loaded = loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(loaded, loaded.startsWith(page) && loaded.contains("userid=demo") && loaded.contains("session="));
    }

    private static CalendarContainerFragment containerOf(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof CalendarContainerFragment) return (CalendarContainerFragment) f;
        }
        return null;
    }

    @Test
    public void deepLinkOpensWithoutTheAccountSelector() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        assertNotNull("the login described no calendar", RestWebAppDescriptor.byType(RestWebAppType.CALENDAR));
        // a relative URL (it travels in the web app params extra) opens the calendar without the account selector
        CalendarActivity.startCalendarActivity(main, "search?conid=265598");
        assertTrue("no calendar screen", app.follow(10000, () -> app.top() instanceof CalendarActivity && containerOf(app.top()) != null));
        assertFalse(containerOf(app.top()).accountChooserEnabled());
    }

    /** The address the screen's web view loaded, or null. */
    public static String loadedUrl(View v) {
        if (v instanceof WebView) return Shadows.shadowOf((WebView) v).getLastLoadedUrl();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String url = loadedUrl(((ViewGroup) v).getChildAt(i));
            if (url != null) return url;
        }
        return null;
    }
}
