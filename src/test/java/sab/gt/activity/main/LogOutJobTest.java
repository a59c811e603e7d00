package sab.gt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import app.activity.base.BaseActivity;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Log out from the app's start: on the main screen the toolbar's navigation icon opens the drawer, whose
 * first rows are log out and the account; log out asks (the host's dialog 3) and its answer ends the session and
 * brings back the login screen (with the user's name when its "Save username" was ticked), where the next user logs
 * in to that user's account. The back key on the main screen (a navigation root) asks to exit the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LogOutJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private View screen() {
        return app.top().getWindow().getDecorView();
    }

    @Test
    public void theDrawersLogOutEndsTheSessionAtTheLoginScreen() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        StandInLogin.tap(app.find(R.id.remember_me));
        assertNotNull(app.login("demo", "demo123"));
        // the drawer opens from the toolbar's navigation icon once the screen has set it up (its slide runs as the
        // screen is drawn, which a test doesn't do: the rows are tapped as they are)
        assertTrue(app.follow(10000, () -> ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().hasOnClickListeners()));
        ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().performClick();
        assertNotNull("the drawer's account row", StandInLogin.withText(screen(), "DU100001"));

        StandInLogin.tap(StandInLogin.withText(screen(), "Log out"));
        assertTrue("no question", app.follow(3000, () -> app.dialogTexts().contains("Log out")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log out"));

        assertTrue("no login screen", app.follow(15000, () -> app.find(R.id.edit_username) != null));
        assertFalse(Control.getInstance().isLoggedIn());
        assertEquals("the saved user name", "demo", ((EditText) app.find(R.id.edit_username)).getText().toString());

        // the next user's session shows that user's account, not the one of the user before
        assertNotNull("no main screen for the next user", app.login("alice", "wonderland"));
        assertTrue(app.follow(10000, () -> ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().hasOnClickListeners()));
        ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().performClick();
        assertNotNull("the drawer's account row", StandInLogin.withText(screen(), "U200001"));
        assertNull("the previous user's account", StandInLogin.withText(screen(), "DU100001"));
    }

    @Test
    public void backOnTheMainScreenAsksToExit() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue("no exit question", app.follow(3000, () -> app.dialogTexts().contains("Exit application?")));
        assertFalse(main.isFinishing());
    }
}
