package sab.gt.impact.setting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.base.BaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Security settings from the main screen: the drawer's Settings, then Security, opens the security settings
 * (ImpactSecuritySettingFragment) under its title, with its two-factor block.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SecuritySettingJobTest {
    private StandInLogin app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void settingsSecurityOpensTheSecuritySettings() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("demo", "demo123");
        main.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && ((RecyclerView) app.top().findViewById(R.id.settings)).getChildCount() > 0));

        View security = StandInLogin.withText(app.top().findViewById(R.id.settings), "Security");
        assertNotNull("no Security row", security);
        StandInLogin.tap(security);
        assertTrue("no security settings", app.follow(10000, () -> app.top().findViewById(R.id.ib_key_two_factor) != null
                && app.top().findViewById(R.id.ib_key_two_factor).isShown()));
        assertTrue(app.top().findViewById(R.id.primaryActionButton).isShown());
        assertNotNull("the screen's title", StandInLogin.withText(app.top().findViewById(R.id.title_container), "Security"));
        assertNotNull("no settings of the screen", StandInLogin.withText(app.top().findViewById(R.id.preference_holder), "Save username"));
        // reconnect security belongs to a read-only session (ReadOnlyLoginJobTest), not to a full one
        assertNull(StandInLogin.withText(app.top().findViewById(R.id.preference_holder), app.top().getString(R.string.RECONNECT_SECURITY_TITLE)));
    }
}
