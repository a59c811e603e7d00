package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The demo login: the server's misc URLs say demo "email", so the login screen's user name takes an e-mail
 * address whole (the name filter lets its '@' through) and the login button runs the demo login with it
 * (BaseLoginLogic.handleLoginClick, DemoLoginLogic): the app logs in with the demo credentials to the demo account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DemoEmailLoginJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void anEmailAsTheUserNameLogsInToTheDemoAccount() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();

        app.submitLogin("Jo@Mail.test", "");
        assertEquals("jo@mail.test", ((EditText) app.find(R.id.edit_username)).getText().toString());

        assertTrue("no main screen after the demo login", app.follow(20000, () -> app.find(R.id.bottomNavigation) != null
                && app.top().getClass().getName().endsWith(".RootContainerActivity")));
        assertEquals("DU900001", Control.getInstance().getCurrentAccount().getId());
    }
}
