package sab.gt.impact.cynefen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.config.AppServices;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.launch.StandInLogin;

/**
 * Carbon offsets for alice, whose account U200001 the stand-in marks for it (CYNEFEN_ACCOUNTS): this build
 * offers no entry (the drawer's CARBON_OFFSETS_ID item needs the internal-only AllowedFeatures.isCyneFenEnabled), so the
 * screen is started with that item's intent (ImpactMenuItems: the registry's cyneFenActivity, FULLAUTH_CUSTOM_NAV_EXTRA);
 * its web app takes the carbon_offset page from the login's web-apps file and loads it with the SSO session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class CarbonOffsetsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void carbonOffsetsPageLoadsWithTheSession() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        // the drawer item's other condition: the stand-in marks alice's current account for carbon offsets
        assertTrue(Control.getInstance().getCurrentAccount().isCyneFenAllowed());
        main.startActivity(new Intent(main, AppServices.screens().cyneFenActivity()).putExtra("FULLAUTH_CUSTOM_NAV_EXTRA", true));
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/carbon_offset";
        assertTrue("carbon offsets page was not loaded: " + app.top(), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
            return app.top() instanceof CyneFenWebAppActivity && url != null && url.startsWith(page)
                    && url.contains("userid=alice") && url.contains("session=");
        }));
    }
}
