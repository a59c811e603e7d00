package sab.gt.activity.recurringinvesttment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import app.shared.ui.component.GuardedWebView;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Recurring investments (job 37): alice's launchpad shows the recurring card (U200001 is eligible); with no
 * recurring investment yet, the card opens the set-up page (the SSO action RECURR_INV for her account) in the app's
 * web screen, which the stand-in's SSO serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class RecurringInvestmentJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        GuardedWebView.state(null);
        if (app != null) app.close();
    }

    @Test
    public void recurringCardOpensTheSetUpPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        GuardedWebView.state(GuardedWebView.State.AVAILABLE); // a device has a WebView package; Robolectric none
        app.find(R.id.tradeLaunchpadFAB).performClick();
        assertTrue("no recurring card", app.follow(10000, () -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
            return f != null && f.getDialog() != null && f.getDialog().findViewById(R.id.recurring_investment_container).isShown();
        }));
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) app.top()).getSupportFragmentManager().findFragmentByTag("trade_launchpad");
        sheet.getDialog().findViewById(R.id.recurring_investment_container).performClick();

        assertTrue("no set-up page: " + app.top(), app.follow(15000, () -> app.top() != main
                && CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) != null));
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(url, url.contains("action=RECURR_INV") && url.contains("acct_id=U200001"));
        assertTrue("screen " + app.top(), app.top() instanceof RecurringInvestmentCreateActivity);
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("U200001"));
    }
}
