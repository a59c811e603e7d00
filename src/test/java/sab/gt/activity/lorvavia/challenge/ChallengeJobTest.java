package sab.gt.activity.lorvavia.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import lorvavia.LorvaViaFlowFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Approving a challenge: the authenticator's challenge screen, started as its flow starts it
 * (LorvaViaFlowFactory.createLaunchIntent; this build shows no entry to it), shows its challenge field and asks the
 * authenticator about this device (the stand-in refuses: this device isn't activated); a typed challenge and the PIN
 * ask it for the response, and its refusal shows as the authenticator's error screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ChallengeJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void challengeScreenAsksTheAuthenticator() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(LorvaViaFlowFactory.createLaunchIntent(main));
        assertTrue("no challenge screen", app.follow(10000, () -> app.top() instanceof LorvaViaChallengeActivity
                && app.find(R.id.challengeInputLayout) != null));
        assertTrue(app.find(R.id.generatePasscodeLoginButton).isShown());
        // the screen asks the authenticator whether this device may recover its activation (refused: not rebuilt)
        assertTrue("the authenticator got no call: " + app.server.authenticatorCalls, app.follow(5000,
                () -> app.server.authenticatorCalls.stream().anyMatch(c -> c.startsWith("ACTION=checkRecoveryEligibility&"))));

        // a challenge typed, its response asked for with the PIN: the authenticator refuses, shown as its error screen
        StandInLogin.type((EditText) app.find(R.id.edit_challenge), "123456");
        app.find(R.id.generatePasscodeLoginButton).performClick();
        assertTrue("no PIN step", app.follow(5000, () -> app.find(R.id.pinHolder) != null));
        StandInLogin.type((EditText) app.find(R.id.edit_pin), "1234");
        app.find(R.id.disable_btn).performClick();
        assertTrue("no answer screen", app.follow(10000, () -> app.find(R.id.contentTextView) != null));
        assertTrue(app.server.authenticatorCalls.stream().anyMatch(c -> c.startsWith("ACTION=generateChallengeResponse&")));
        assertEquals(View.VISIBLE, app.find(R.id.positiveButton).getVisibility());
        assertTrue(((TextView) app.find(R.id.contentTextView)).getText().length() > 0);
    }
}
