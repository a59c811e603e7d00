package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.auth.EncryptedToken;
import control.Control;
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
 * Job 7, the second factor of the login: a user with a security token (users.txt "dave") passes the SRP password
 * exchange, the app opens its security code screen (AuthActivity) with the server's challenge; the code the token
 * shows for that challenge logs in. A user with two token devices ("erin") chooses one first (the screen offers to use
 * another); a wrong code is refused. Every button of the screen has a word.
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
        // a mistyped code: the refusal shows, and the screen keeps its challenge for another try
        enterCode(false);
        assertTrue("no refusal shown", app.follow(15000, () -> app.dialogTexts().contains("Incorrect security code")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK"));
        enterCode(true);

        assertTrue("no main screen after the code", app.follow(20000, () -> app.find(R.id.bottomNavigation) != null
                && app.top().getClass().getName().endsWith(".RootContainerActivity")));
        assertTrue(Control.getInstance().isLoggedIn());
    }

    @Test
    public void aChosenTokenDevicesWrongCodeIsRefused() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.submitLogin("erin", "twotokens"); // two token devices: the app asks which one (SelectAuthDialog)
        assertTrue("no choice of the second factor", app.follow(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.auth_list) != null));
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.auth_list);
        assertEquals("Security token 5.3", ((EncryptedToken) devices.getAdapter().getItem(1)).getDisplayName());
        devices.performItemClick(null, 1, 1);
        assertTrue("no change of device", app.follow(20000, () -> app.top() instanceof AuthActivity
                && app.find(R.id.changeDeviceButton).isShown()));
        enterCode(false);

        assertTrue("no refusal shown", app.follow(15000, () -> app.dialogTexts().contains("Incorrect security code")));
        assertFalse(Control.getInstance().isLoggedIn());
    }

    /** On the security code screen: enters the token's code for the challenge shown (or a wrong one) and submits it. */
    private void enterCode(boolean right) {
        assertTrue("no security code screen", app.follow(20000, () -> app.top() instanceof AuthActivity
                && ((TextView) app.find(R.id.text_challenge)).getText().toString().matches(".*\\d{8}")));
        assertEquals("buttons without a word", 0, wordlessButtons(app.top().getWindow().getDecorView()));
        String shown = ((TextView) app.find(R.id.text_challenge)).getText().toString();
        String code = SecondFactor.code(SECRET, shown.substring(shown.length() - 8));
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
