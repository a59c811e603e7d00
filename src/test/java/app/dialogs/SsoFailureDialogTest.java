package app.dialogs;

import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.view.View;
import android.view.ViewGroup;
import app.activity.base.BaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.setting.ImpactSettingsActivity;

/**
 * An SSO that the server refuses, from the app's start: with the older challenge login (the stand-in's
 * -Dstandin.authMode=0, the README's) the server holds no SSO key for the session, so Settings' user settings row's
 * SSO fails; the app's failure dialog (dialog 48, AssoAuthenticator.createSsoDialog, a CollapsibleDialog) shows its
 * message instead of ending the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SsoFailureDialogTest {
    private StandInLogin app;

    @After
    public void stop() {
        System.clearProperty("standin.authMode");
        if (app != null) app.close();
    }

    @Test
    public void refusedSsoShowsItsMessage() throws Exception {
        System.setProperty("standin.authMode", "0"); // the stand-in's older login (read once, this JVM's first server)
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("alice", "wonderland");
        main.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && app.find(R.id.settings) != null && ((ViewGroup) app.find(R.id.settings)).getChildCount() > 0));
        ((View) withText(app.find(R.id.settings), main.getString(R.string.SETTINGS_USER)).getParent().getParent()).performClick();
        assertTrue("no failure dialog: " + app.dialogTexts(), app.follow(15000, () -> app.dialogTexts().contains("Sso unavailable")));
    }
}
