package sab.gt.activity.lorvavia.enableuser;

import static sab.gt.app.launch.StandInLogin.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.strings.UiStrings;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Enabling the authenticator from the main screen's drawer: the authenticator item opens the enable-user screen; "Continue" leads
 * to its user/password step; submitting it sends the call to the authenticator (LorvaViaClient through
 * SsoSessionClient to the stand-in's AuthenticatorMgr, on the SSO server of the login options), whose refusal
 * (SERVICE_NOT_AVAILABLE: the authenticator isn't rebuilt) shows as its error screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class EnableUserFlowTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void enableUserReachesTheAuthenticatorAndShowsItsAnswer() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        // the drawer item is labelled with the authenticator app's white-labelled name (ImpactMenuItems)
        View item = withText(main.findViewById(R.id.nav_menu_recycler_view), UiStrings.getWhiteLabeled("${keyApp}"));
        assertNotNull("no authenticator item in the drawer", item);
        StandInLogin.tap(item);
        assertTrue(app.follow(10000, () -> app.top() instanceof LorvaViaEnableUserActivity && app.find(R.id.primaryButton) != null));

        app.find(R.id.primaryButton).performClick();
        assertTrue("no user/password step", app.follow(5000, () -> app.find(R.id.username_holder) != null));
        ((TextInputLayout) app.find(R.id.username_holder)).getEditText().setText("demo");
        ((TextInputLayout) app.find(R.id.password_holder)).getEditText().setText("demo123");
        app.find(R.id.actionButton).performClick();

        assertTrue("no answer screen", app.follow(10000, () -> app.find(R.id.contentTextView) != null));
        assertTrue("the authenticator got no call: " + app.server.authenticatorCalls,
                app.server.authenticatorCalls.stream().anyMatch(c -> c.startsWith("ACTION=enableUserStart&")));
        assertEquals(View.VISIBLE, app.find(R.id.positiveButton).getVisibility());
        assertTrue(((TextView) app.find(R.id.titleTextView)).getText().length() > 0);
    }
}
