package sab.gt.app.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import app.activity.base.BaseActivity;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.launcher.LauncherActivity;
import sab.gt.app.R;

/**
 * The screens near the start on a phone of 360 by 740 dp, drawn with native graphics and walked by touch from the
 * launcher: the welcome, the free-trial offer, the login screen, the main screen's first-login tooltip, its
 * tabs and its drawer. On each, every control is there to tap: none is 0 px, off the screen, cut off, covered where a
 * finger lands, or without a word or picture (Reach).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
public class PhoneReachTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private View screen() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : app.top().getWindow().getDecorView();
    }

    private void reachable(String where) {
        assertEquals(where, Collections.emptyList(), Reach.faults(screen()));
    }

    @Test
    public void theScreensNearTheStartCanBeTapped() throws Exception {
        app = new StandInLogin();
        app.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class), true);
        assertTrue("no welcome", app.follow(55000, () -> app.find(R.id.log_in_button) != null));
        reachable("welcome");

        StandInLogin.tap(app.find(R.id.log_in_button));
        assertTrue("no free-trial offer", app.follow(15000, () -> app.dialogTexts().contains("Free trial")));
        reachable("free-trial offer");
        StandInLogin.tap(StandInLogin.withText(screen(), "Close"));
        assertTrue(app.follow(5000, () -> app.dialogTexts().isEmpty()));
        reachable("login");

        StandInLogin.type(StandInLogin.field(app.find(R.id.edit_username)), "alice");
        StandInLogin.type(StandInLogin.field(app.find(R.id.edit_password)), "wonderland");
        StandInLogin.tap(app.find(R.id.login_button));
        assertTrue("no main screen", app.follow(30000, () -> app.find(R.id.bottomNavigation) != null && app.dialogTexts().isEmpty()));
        // the account menu's tooltip shows over the tabs at the first login, till its Close is tapped
        assertTrue("no tooltip", app.follow(5000, () -> app.find(R.id.tooltip_link) != null));
        assertEquals("tooltip", Collections.emptyList(), Reach.faults(screen(), app.find(R.id.tooltip_link)));
        StandInLogin.tap(app.find(R.id.tooltip_link));
        app.follow(2000, () -> false);
        reachable("portfolio");
        for (String tab : new String[] {"Watchlist", "Explore"}) {
            StandInLogin.tap(StandInLogin.withText(app.find(R.id.bottomNavigation), tab));
            app.follow(2000, () -> false);
            reachable(tab);
        }

        View drawer = app.find(R.id.nav_menu_recycler_view);
        assertTrue(app.follow(10000, () -> ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().hasOnClickListeners()));
        StandInLogin.tap(((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView());
        assertTrue("no drawer", app.follow(5000, () -> drawer.isShown() && drawer.getX() >= 0));
        assertNotNull(StandInLogin.withText(drawer, "Settings"));
        assertEquals("drawer", Collections.emptyList(), Reach.faults(screen(), drawer));
    }
}
