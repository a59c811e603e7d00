package sab.gt.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.client.Client;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Paper trading: the login screen's page menu (the toolbar's page-config icon) offers Live and Paper login;
 * with Paper chosen, a user with a paper account (users.txt "paula") logs in to a paper trading session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PaperLoginJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void paperLoginFromThePageMenuOpensAPaperSession() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();

        app.find(R.id.page_config_icon).performClick();
        assertTrue("no page menu", app.follow(3000, () -> ShadowDialog.getLatestDialog() != null
                && StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Paper login") != null));
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View paper = StandInLogin.withText(decor, "Paper login");
        StandInLogin.tap(paper);

        assertTrue("no paper login chosen", app.follow(3000, () -> !ShadowDialog.getLatestDialog().isShowing()));
        assertNotNull("no main screen after the paper login", app.login("paula", "papertrade"));
        assertTrue("not a paper session", Client.getInstance().isPaperUser());
        assertEquals("DU950001", Control.getInstance().getCurrentAccount().getId());
    }
}
