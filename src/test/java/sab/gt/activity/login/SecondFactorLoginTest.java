package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.auth.EncryptedToken;
import control.Control;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import standin.SecondFactor;

/**
 * The second factor of the login: a user with a security token (users.txt "dave") passes the SRP password
 * exchange, the app opens its security code screen (AuthActivity) with the server's challenge; the code the token
 * shows for that challenge logs in; a wrong code is refused first, and the screen keeps its challenge. A user with two
 * token devices ("erin") chooses one, then "Use another device" and the other one, which gets a challenge of its own.
 * Every button of the screen has a word.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SecondFactorLoginTest {
    /** The token secret of dave and erin (users.txt). */
    private static final String SECRET = "3132333435363738393031323334353637383930";
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightCodeThenLogsIn() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.submitLogin("dave", "tokenpass");
        refusedThenLoggedIn();
    }

    @Test
    public void anotherTokenDeviceGetsItsChallengeAndLogsIn() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.submitLogin("erin", "twotokens"); // two token devices: the app asks which one (SelectAuthDialog)
        chooseDevice(1, "Security token 5.3");
        assertTrue("no change of device", app.follow(20000, () -> app.top() instanceof AuthActivity
                && app.find(R.id.changeDeviceButton).isShown() && challenge() != null));
        String first = challenge();
        // a person reads the screen first: the app drops a start of the same screen within 500 ms (DebouncedIntentManager)
        app.follow(600, () -> false);
        StandInLogin.tap(app.find(R.id.changeDeviceButton)); // "Use another device": the choice again
        chooseDevice(0, "Security token 5.1");
        assertTrue("no challenge for the other device", app.follow(20000, () -> app.top() instanceof AuthActivity
                && challenge() != null && !challenge().equals(first)));
        refusedThenLoggedIn();
    }

    /** A token device whose subtype has two digits ("5.12", as format() writes subtype 12) is read with its whole subtype. */
    @Test
    public void aTwoDigitTokenSubtypeIsReadWhole() {
        assertEquals(12, EncryptedToken.parse("5.12", Collections.singletonMap("5.12", "Security token 5.12")).getSubtype());
    }

    private void chooseDevice(int position, String name) {
        assertTrue("no choice of the second factor", app.follow(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.auth_list) != null));
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.auth_list);
        assertEquals(name, ((EncryptedToken) devices.getAdapter().getItem(position)).getDisplayName());
        devices.performItemClick(null, position, position);
    }

    /** The challenge the security code screen shows (8 digits), or null. */
    private String challenge() {
        TextView shown = app.top() instanceof AuthActivity ? (TextView) app.find(R.id.text_challenge) : null;
        String text = shown != null ? shown.getText().toString() : "";
        return text.matches(".*\\d{8}") ? text.substring(text.length() - 8) : null;
    }

    /** A mistyped code: the refusal shows, and the screen keeps its challenge for another try; the right code logs in. */
    private void refusedThenLoggedIn() {
        enterCode(false);
        assertTrue("no refusal shown", app.follow(15000, () -> app.dialogTexts().contains("Incorrect security code")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        enterCode(true);

        assertTrue("no main screen after the code", app.follow(20000, () -> app.find(R.id.bottomNavigation) != null
                && app.top().getClass().getName().endsWith(".RootContainerActivity")));
        assertTrue(Control.getInstance().isLoggedIn());
    }

    /** On the security code screen: enters the token's code for the challenge shown (or a wrong one) and submits it. */
    private void enterCode(boolean right) {
        assertTrue("no security code screen", app.follow(20000, () -> challenge() != null));
        assertEquals("buttons without a word", 0, wordlessButtons(app.top().getWindow().getDecorView()));
        String code = SecondFactor.code(SECRET, challenge());
        ((EditText) app.find(R.id.edit_auth_code)).setText(right ? code : code.substring(0, 7) + (code.charAt(7) == '0' ? '1' : '0'));
        app.find(R.id.button_submit).performClick();
    }

    private static int wordlessButtons(View v) {
        int n = v instanceof Button && v.isShown() && ((Button) v).getText().length() == 0 ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            n += wordlessButtons(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }
}
