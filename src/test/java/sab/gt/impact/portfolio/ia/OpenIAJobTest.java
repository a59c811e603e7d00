package sab.gt.impact.portfolio.ia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The drawer's advisors item (INTERACTIVE_ADVISORS_ID) opens the advisors page through its SSO action
 * (IAPortfolioUtils.openInvestActivity: IMPACT_IB_TO_IA into OpenIAActivity), which loads the page the stand-in's
 * SSO server signs the session into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OpenIAJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void advisorsItemOpensItsSsoPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        View row = StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), main.getString(R.string.IMPACT_NAVMENU_IA_TITLE));
        assertNotNull("no advisors item in the drawer", row);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        assertTrue("no advisors page", app.follow(15000, () -> app.top() instanceof OpenIAActivity));
        String sso = "http://127.0.0.1:" + app.server.getHttpPort() + "/sso/Login?session=";
        assertTrue("the SSO page was not loaded", app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
            return url != null && url.startsWith(sso) && url.contains("action=IMPACT_IB_TO_IA");
        }));
    }
}
