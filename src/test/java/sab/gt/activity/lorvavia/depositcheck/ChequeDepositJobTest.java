package sab.gt.activity.lorvavia.depositcheck;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Cheque deposit. This build offers no entry to it (NavMenuBuilder's DEPOSIT_CHECK item needs a standard
 * build): it is started with that item's intent (LorvaViaCheckActivity.createStartIntent). Its first page is the
 * disclaimer in a web view (the device's web view provider is set, as a device has one; without it the app shows
 * its "web view unavailable" page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ChequeDepositJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void chequeDepositShowsItsDisclaimerPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(LorvaViaCheckActivity.createStartIntent(main, true));
        assertTrue("no disclaimer page", app.follow(10000, () -> app.top() instanceof LorvaViaCheckActivity
                && app.find(R.id.contentWebView) != null));
        assertNotNull("the disclaimer shows no page", Shadows.shadowOf((WebView) app.find(R.id.contentWebView)).getLastLoadData());
        assertNotNull(app.find(R.id.reviewButton));
    }
}
