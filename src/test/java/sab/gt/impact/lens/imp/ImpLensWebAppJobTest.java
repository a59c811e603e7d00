package sab.gt.impact.lens.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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
 * The lens web app (job 41) from the app's start: log in, open it with the intent and extras the navigation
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
}
