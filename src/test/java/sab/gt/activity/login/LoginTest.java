package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import control.Control;
import control.LogoffReason;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import shared.app.LogoutHelper;

/** The login through the app: login screen, the stand-in's challenge login, the main screen; a refused login; log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LoginTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void demoUserLogsInAndReachesTheMainScreen() throws Exception {
        app = new StandInLogin();
        assertTrue(app.openLoginScreen() instanceof LoginActivity);

        Activity main = app.login("demo", "demo123");

        assertNotNull("no main screen after the login", main);
        assertTrue(Control.getInstance().isLoggedIn());
        assertEquals("DU100001", Control.getInstance().getCurrentAccount().getId());
    }

    @Test
    public void logOutAsTheMenuDoesEndsTheSessionAndShowsTheLoginScreen() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");

        LogoutHelper.logout(LogoffReason.REGULAR); // the navigation menu's "LOGOUT" item (NavMenuController.handleExtras)

        assertTrue("no login screen after logout", app.follow(15000, () -> app.find(R.id.edit_username) != null));
        assertFalse(Control.getInstance().isLoggedIn());
    }

    @Test
    public void fiveTapsOnTheLoginLabelOpenTheLoginOptions() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();

        for (int i = 0; i < 5; i++) app.find(R.id.login_label).performClick(); // the backdoor of this build (LoginAbstractActivity)

        assertTrue("no login options", app.follow(5000, () -> app.top() instanceof LoginOptionsActivity));
    }

    @Test
    public void wrongPasswordShowsTheRefusalAndStaysOnTheLoginScreen() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();

        app.submitLogin("demo", "wrong");

        assertTrue("no error shown", app.follow(15000, () -> app.dialogTexts().contains("Invalid username or password.")));
        assertTrue(app.top() instanceof LoginActivity);
        assertFalse(Control.getInstance().isLoggedIn());
    }
}
