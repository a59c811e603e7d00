package activity.lorvavia.directdebit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Direct debits. This build offers no entry (NavMenuBuilder's DIRECT_DEBITS item needs a standard build):
 * the screen is started with that item's intent (LorvaViaDdActivity.createStartIntent(context, 1, true)). It asks
 * for the authenticator PIN, sends the requests call to the authenticator (the stand-in, which refuses every call:
 * the authenticator isn't rebuilt) and shows its refusal; Close ends the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DirectDebitsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void directDebitsAskThePinAndShowTheAuthenticatorsAnswer() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(LorvaViaDdActivity.createStartIntent(main, 1, true));
        assertTrue("no PIN page", app.follow(10000, () -> app.top() instanceof LorvaViaDdActivity
                && app.find(R.id.pinHolder) != null && app.find(R.id.pinHolder).isShown()));

        ((TextInputLayout) app.find(R.id.pinHolder)).getEditText().setText("1234");
        app.find(R.id.disable_btn).performClick();
        assertTrue("no answer page", app.follow(10000, () -> app.find(R.id.contentTextView) != null));
        assertTrue("the authenticator got no call: " + app.server.authenticatorCalls,
                app.server.authenticatorCalls.stream().anyMatch(c -> c.startsWith("ACTION=directDebitRequests&")));
        assertTrue(((TextView) app.find(R.id.titleTextView)).getText().length() > 0);
        assertTrue("a progress dialog covers the answer", app.dialogTexts().isEmpty());

        assertEquals(View.VISIBLE, app.find(R.id.positiveButton).getVisibility());
        app.find(R.id.positiveButton).performClick();
        assertTrue("Close didn't end the screen", app.follow(5000, () -> app.top() instanceof RootContainerActivity));
    }
}
