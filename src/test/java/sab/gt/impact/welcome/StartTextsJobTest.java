package sab.gt.impact.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.config.LoginOptionsActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The start screens' texts as a person reads them: the login screen's one-time free trial offer (dialog
 * 100, BaseLoginLogic.createLoginDialog) names the offer and its button opens the sign-up site; five taps on the
 * login label open the login options under their manifest label (BaseActivity.onCreate); the welcome's carousel
 * texts are light on its dark screen (CarouselPage's *_light pages, WelcomeCarousel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartTextsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void theStartScreensReadAsTheyMean() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        assertTrue(app.dialogTexts().toString(), app.follow(5000, () -> app.dialogTexts().contains("Free trial")));
        View signUp = StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sign up");
        assertNotNull("the offer's button: " + app.dialogTexts(), signUp);
        StandInLogin.tap(signUp);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the sign-up site did not open", opened);
        opened.getExtras().keySet();
        assertTrue(opened + " " + opened.getExtras(), opened.getExtras().toString().contains("/signup"));
        ShadowDialog.getLatestDialog().cancel();

        for (int i = 0; i < 5; i++) app.find(R.id.login_label).performClick();
        assertTrue("no login options", app.follow(5000, () -> app.top() instanceof LoginOptionsActivity));
        assertEquals("Login options", ((TextView) app.find(R.id.twsToolbar0).findViewById(R.id.title)).getText().toString());
        app.top().onBackPressed();
        assertTrue(app.follow(5000, () -> app.find(R.id.edit_username) != null));

        app.top().onBackPressed(); // back from the login screen: the welcome again
        assertTrue("no welcome", app.follow(10000, () -> app.top() instanceof ImpactWelcomeActivity));
        TextView title = (TextView) ((android.view.ViewGroup) app.find(R.id.title)).getChildAt(0);
        assertTrue(title.getText().length() > 0);
        assertEquals("the carousel's title is light", Color.WHITE, title.getCurrentTextColor());
    }
}
