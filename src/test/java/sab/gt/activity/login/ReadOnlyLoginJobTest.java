package sab.gt.activity.login;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.base.BaseActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.setting.ImpactSettingsActivity;
import shared.app.BaseClient;

/**
 * Job 4, read-only access: a user with a second factor (users.txt "dave") passes the password and, on the security
 * code screen, takes read-only access instead of the code ("Enter read only": the app asks for read-only access, 771/6,
 * and the stand-in logs the session on read-only). The main screen shows; the session is read-only, so
 * Settings > Security offers the reconnect security row (ConfigPreferenceHandler.isFeatureAvailable) and its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ReadOnlyLoginJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void readOnlyInsteadOfTheSecurityCodeLogsOnReadOnly() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        app.submitLogin("dave", "tokenpass");
        assertTrue("no security code screen", app.follow(30000, () -> app.top() instanceof AuthActivity
                && StandInLogin.withText(app.top().getWindow().getDecorView(), "Enter read only") != null));
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), "Enter read only"));

        assertTrue("no main screen", app.follow(30000, () -> app.find(R.id.bottomNavigation) != null
                && app.top().getClass().getName().endsWith(".RootContainerActivity")));
        assertTrue("the session is not read-only", BaseClient.isReadOnlyAccount());

        BaseActivity<?> main = (BaseActivity<?>) app.top();
        main.getTwsToolbar().getNavigationView().performClick();
        StandInLogin.tap(StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), "Settings"));
        assertTrue("no settings screen", app.follow(10000, () -> app.top() instanceof ImpactSettingsActivity
                && ((RecyclerView) app.top().findViewById(R.id.settings)).getChildCount() > 0));
        StandInLogin.tap(StandInLogin.withText(app.top().findViewById(R.id.settings), "Settings security"));
        assertTrue("no reconnect security row", app.follow(10000, () ->
                StandInLogin.withText(app.top().getWindow().getDecorView(), "Reconnect security title") != null));
        View row = StandInLogin.withText(app.top().getWindow().getDecorView(), "Reconnect security title");
        StandInLogin.tap(row);
        assertTrue("no reconnect security dialog", app.follow(5000, () -> app.dialogTexts().contains("Reconnect security title")));
        assertNotNull(app.dialogTexts().stream().filter(t -> t.startsWith("Reconnect") && t.endsWith("summary")).findFirst().orElse(null));
    }
}
