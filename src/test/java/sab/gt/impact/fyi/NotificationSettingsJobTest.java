package sab.gt.impact.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.activity.main.RootContainerActivity;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.setting.ImpactSettingsActivity;

/**
 * Settings > Notifications: from the drawer's Settings row, the settings list's Notifications row opens the
 * notification settings (ImpactFyiSettingsActivity), which list the stand-in's notification kinds; back returns to
 * the settings list; a tap on a kind's row turns its switch, which shows the choice when the screen is opened again;
 * after a log out the next user's settings show that user's choice (a log out ends the session's FYI engine).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class NotificationSettingsJobTest {
    private StandInLogin app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    private static void tap(View root, String text) {
        View v = StandInLogin.withText(root, text);
        assertNotNull("no " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void notificationSettingsListTheKindsAndGoBack() throws Exception {
        app = new StandInLogin();
        android.app.Activity main = app.mainScreen("demo", "demo123");
        openNotificationSettings(app, main);
        // the title bar names the screen (its label)
        assertEquals("Notifications", ((android.widget.TextView) ((app.activity.base.BaseActivity<?>) app.top()).getTwsToolbar().getTitleView()).getText().toString());
        // the stand-in's one kind of notification (Fyi.java: the fills of the user's orders): its row is titled with
        // the kind's name and described by its label, with its switch
        assertEquals("Order fills", ((android.widget.TextView) app.find(R.id.settingTitle)).getText().toString());
        assertEquals("A notification each time an order of yours fills",
                ((android.widget.TextView) app.find(R.id.settingDescription)).getText().toString());
        assertNotNull(app.find(R.id.settingSwitch));
        // a tap on the row turns its switch over, here (a kind with no web page of its own: FyiSettingsAdapter.onRowAction)
        android.widget.CompoundButton toggle = (android.widget.CompoundButton) app.find(R.id.settingSwitch);
        boolean was = toggle.isChecked();
        tap(app.find(R.id.settingsContainer), "Order fills");
        app.follow(1000, () -> false);
        assertTrue("the switch stayed " + was + " on " + app.top().getClass().getName(),
                toggle.isChecked() != was && app.top() instanceof ImpactFyiSettingsActivity);
        app.top().onBackPressed();
        assertTrue("back did not return to the settings", app.follow(5000, () -> app.top() instanceof ImpactSettingsActivity));
        // the choice sticks: Notifications reopened, the switch shows it
        boolean on = toggle.isChecked();
        tap(app.top().getWindow().getDecorView(), main.getString(R.string.NOTIFICATIONS));
        assertTrue("the switch is not " + on + " when reopened", app.follow(15000, () -> app.top() instanceof ImpactFyiSettingsActivity
                && app.find(R.id.settingSwitch) != null && ((android.widget.CompoundButton) app.find(R.id.settingSwitch)).isChecked() == on));

        // demo logs out (the drawer's Log out, answered): the next user's settings are that user's own, alice's off
        app.top().onBackPressed();
        assertTrue(app.follow(5000, () -> app.top() instanceof ImpactSettingsActivity));
        app.top().onBackPressed();
        assertTrue("not back on the main screen", app.follow(5000, () -> app.top() instanceof RootContainerActivity));
        StandInLogin.tap(StandInLogin.withText(app.find(R.id.nav_menu_recycler_view), "Log out"));
        assertTrue("no question", app.follow(3000, () -> app.dialogTexts().contains("Log out")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Log out"));
        assertTrue("no login screen", app.follow(15000, () -> app.find(R.id.edit_username) != null));
        android.app.Activity next = app.login("alice", "wonderland");
        assertNotNull("no main screen for alice", next);
        openNotificationSettings(app, next);
        assertFalse("alice's switch shows demo's choice", ((android.widget.CompoundButton) app.find(R.id.settingSwitch)).isChecked());
    }

    /** From the main screen: the drawer's Settings, the settings list's Notifications, whose kinds show. */
    static void openNotificationSettings(StandInLogin app, android.app.Activity main) {
        tap(main.findViewById(R.id.nav_menu_recycler_view), main.getString(R.string.SETTINGS));
        assertTrue("no settings", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && StandInLogin.withText(app.top().getWindow().getDecorView(), main.getString(R.string.NOTIFICATIONS)) != null));
        tap(app.top().getWindow().getDecorView(), main.getString(R.string.NOTIFICATIONS));
        assertTrue("no notification settings", app.follow(10000, () -> app.top() instanceof ImpactFyiSettingsActivity));
        assertTrue("no notification kinds", app.follow(10000, () -> StandInLogin.withText(app.find(R.id.settingsContainer), "Order fills") != null));
    }
}
