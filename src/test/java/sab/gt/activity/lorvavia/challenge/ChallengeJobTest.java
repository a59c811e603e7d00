package sab.gt.activity.lorvavia.challenge;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import lorvavia.LorvaViaFlowFactory;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Approving a challenge (job 49): the authenticator's challenge screen, started as its flow starts it
 * (LorvaViaFlowFactory.createLaunchIntent; this build shows no entry to it), shows its challenge field and asks the
 * authenticator about this device (the stand-in refuses: this device isn't activated, so no response is made).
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
    }
}
