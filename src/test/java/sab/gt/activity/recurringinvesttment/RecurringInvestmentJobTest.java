package sab.gt.activity.recurringinvesttment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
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
 * Recurring investments (job 37) from the app's start: alice (U200001 eligible at the stand-in's recurring
 * investments service, none set up yet) taps the launchpad's recurring card; the app opens its set-up screen
 * (RecurringInvestmentCreateActivity) on the stand-in's SSO login for the RECURR_INV action, which hands on to the
 * user's page of that action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class RecurringInvestmentJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void recurringCardOpensTheSetUpPage() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        app.find(R.id.tradeLaunchpadFAB).performClick();
        assertTrue("no recurring card", app.follow(10000, () -> sheet() != null
                && sheet().findViewById(R.id.recurring_investment_container).isShown()));
        sheet().findViewById(R.id.recurring_investment_container).performClick();

        String base = "http://127.0.0.1:" + app.server.getHttpPort();
        assertTrue("no set-up page", app.follow(10000, () -> app.top() instanceof RecurringInvestmentCreateActivity
                && String.valueOf(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).startsWith(base + "/sso/Login?")));
        String page = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(page, page.contains("action=RECURR_INV"));
        HttpURLConnection sso = (HttpURLConnection) new URL(page).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        HttpURLConnection portal = (HttpURLConnection) new URL(base + sso.getHeaderField("Location")).openConnection();
        portal.setRequestProperty("Cookie", sso.getHeaderField("Set-Cookie").split(";")[0]);
        assertEquals(200, portal.getResponseCode());
        String html = new String(portal.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("U200001"));
    }

    private Dialog sheet() {
        DialogFragment f = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
        return f == null ? null : f.getDialog();
    }
}
