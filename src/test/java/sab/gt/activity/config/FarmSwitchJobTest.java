package sab.gt.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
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
 * The login options: five taps on the login screen's label open them, the Farm row shows the server the
 * app connects to; a wrong farm leaves the login connecting until cancelled, and with the right farm set again the
 * next login connects and reaches the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class FarmSwitchJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** From the login screen: the login options, where the Farm row gets the given server; back to the login screen. */
    private void setFarm(String expectedShown, String farm) {
        Activity login = app.top();
        for (int i = 0; i < 5; i++) app.find(R.id.login_label).performClick();
        assertTrue("no login options", app.follow(5000, () -> app.top() instanceof LoginOptionsActivity
                && StandInLogin.withText(app.top().getWindow().getDecorView(), "Farm") != null));
        View row = farmRow();
        assertNotNull("the Farm row does not show the farm", StandInLogin.withText(row, expectedShown));
        row.performClick();
        app.follow(500, () -> false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(farm);
        StandInLogin.withText(dialog.getWindow().getDecorView(), "OK").performClick();
        app.follow(500, () -> false);
        assertNotNull("the Farm row does not show the new farm", StandInLogin.withText(farmRow(), farm));
        app.top().onBackPressed();
        assertTrue("no login screen", app.follow(5000, () -> app.top() == login));
    }

    private View farmRow() {
        RecyclerView list = app.top().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandInLogin.withText(list.getChildAt(i), "Farm") != null) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void afterAWrongFarmTheRightOneAgainLogsIn() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        String good = app.server.getFarmSetting();

        setFarm(good, "nosuch@127.0.0.1:1");
        app.submitLogin("demo", "demo123");
        assertTrue("no progress shown", app.follow(5000, () -> app.dialogTexts().contains("Connecting")));
        app.follow(8000, () -> false);
        assertTrue("logged in through a wrong farm", app.dialogTexts().contains("Connecting"));
        StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel").performClick();
        app.follow(1000, () -> false);

        setFarm("nosuch@127.0.0.1:1", good);
        assertNotNull("no main screen after the right farm", app.login("demo", "demo123"));
        assertEquals("DU100001", Control.getInstance().getCurrentAccount().getId());
    }
}
