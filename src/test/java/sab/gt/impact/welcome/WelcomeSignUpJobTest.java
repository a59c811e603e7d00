package sab.gt.impact.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;

/**
 * The welcome: the server's misc URLs (the stand-in's answer to the app's probe) name a sign-up page, so the
 * welcome offers "Sign up" beside "Log in" (ImpactWelcomeFragment, DemoLoginPanel.isDemoRegisterAllowed); the tap
 * opens the sign-up site in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class WelcomeSignUpJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void theWelcomeOffersSignUpWhichOpensTheSignUpSite() throws Exception {
        // a device has a browser (the app starts only intents that something resolves)
        StandInLogin.installBrowser("https");

        app = new StandInLogin();
        app.openLoginScreen();
        app.top().onBackPressed(); // back from the login screen: the welcome again
        assertTrue("no welcome", app.follow(10000, () -> app.top() instanceof ImpactWelcomeActivity));

        View signUp = StandInLogin.withText(app.top().getWindow().getDecorView(), "Sign up");
        assertNotNull("no sign-up offered", signUp);
        assertTrue(signUp.isShown());
        signUp.performClick();

        Intent opened = Shadows.shadowOf(app.top()).getNextStartedActivity();
        assertNotNull("nothing opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("https://"));
    }
}
