package sab.gt.impact.lens.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.impact.lens.ImpactLensSettingsWebAppActivity;
import sab.gt.impact.setting.ImpactSettingsActivity;
import androidx.fragment.app.FragmentActivity;
import control.Control;
import java.lang.reflect.Field;
import java.util.List;
import app.config.AppServices;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import webdriver.RestWebAppDescriptor;
import webdriver.RestWebAppType;

/**
 * The lens web app from the app's start: log in, open it with the intent and extras the navigation
 * menu's IMPACT_LENS item carries (NavMenuBuilder); its address comes from the login's web-apps file (impact_dashboard), the
 * screen shows its web app holder and its container resumes whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ImpLensWebAppJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void lensOpensFromItsMenuIntent() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        Intent intent = AppServices.lenses().getImpLensStartIntent(main);
        intent.putExtra("open_in_root", false);
        intent.putExtra("no_collapse", "true");
        main.startActivity(intent);

        assertTrue("lens screen did not open", app.follow(10000, () -> app.top() instanceof ImpactImpLensWebAppActivity
                && app.find(R.id.web_app_fragment_holder) != null));
        assertTrue("no lens address from the web-apps file", app.follow(10000, () -> RestWebAppDescriptor.byType(RestWebAppType.IMPACT_LENS) != null));
        assertEquals("http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/impact_dashboard/",
                RestWebAppDescriptor.byType(RestWebAppType.IMPACT_LENS).getUrlSpec().getBaseUrl());
        // its container resumed whole (the account chooser per toolbar, then the account listener), though the menu's
        // intent carries no web app params (display rules null)
        ImpactImpLensContainerFragment container = (ImpactImpLensContainerFragment) ((FragmentActivity) app.top())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        Field listeners = Control.class.getDeclaredField("m_accountListeners");
        listeners.setAccessible(true);
        assertTrue("lens container not resumed", ((List<?>) listeners.get(Control.getInstance())).contains(container.accountListener()));
    }

    /**
     * The lens as a portfolio page: alice (two accounts) taps Portfolio, then its Lens tab; the page's container shows
     * her account chooser above the web app (its onViewCreated read arguments that the page gave none of), whose tap
     * lists her accounts.
     */
    @Test
    public void lensPageShowsTheAccountChooser() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        assertTrue("no Portfolio tab", app.follow(10000, () -> sab.gt.impact.orders.ImpactOrderJobTest.tap(app, "Portfolio")));
        assertTrue("no Lens tab", app.follow(10000, () -> app.find(R.id.tabs) != null && StandInLogin.withText(app.find(R.id.tabs), "Lens") != null));
        StandInLogin.tap(StandInLogin.withText(app.find(R.id.tabs), "Lens"));
        assertTrue("no account chooser on the Lens page", app.follow(10000, () -> app.find(R.id.acc_chooser_panel) != null
                && StandInLogin.withText(app.find(R.id.acc_chooser_panel), "U200001") != null
                && StandInLogin.withText(app.find(R.id.acc_chooser_panel), "U200001").isShown()));
        // its tap lists her two accounts
        StandInLogin.tap(app.find(R.id.acc_chooser_panel).findViewById(R.id.accountChoicer));
        assertTrue("no account list", app.follow(10000, () -> app.dialogTexts().contains("U200002")));
    }

    /**
     * The lens's settings from the entry this build shows: the server grants the impact dashboard (feature bit 84), so
     * the drawer's Settings lists "Lens settings", whose row opens the lens settings page, titled so, on the lens web
     * app's settings address with the SSO session.
     */
    @Test
    public void lensSettingsOpenFromSettings() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        StandInLogin.tap(StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), main.getString(R.string.SETTINGS)));
        assertTrue("no Lens settings row", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && StandInLogin.withText(app.top().getWindow().getDecorView(), "Lens settings") != null));
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), "Lens settings"));
        assertTrue("no lens settings", app.follow(10000, () -> app.top() instanceof ImpactLensSettingsWebAppActivity));
        assertTrue("no lens settings page", app.follow(15000, () -> CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) != null));
        assertEquals("Lens Settings", ((TextView) ((BaseActivity<?>) app.top()).getTwsToolbar().getTitleView()).getText().toString());
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(url, url.startsWith("http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/impact_dashboard/settings"));
    }
}
