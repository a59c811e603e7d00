package sab.gt.activity.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import control.Control;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;
import shared.app.CrashReporter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class RelaunchJobTest {
    /**
     * The app's icon tapped again while logged in. Android brings the app's task to the front; a launcher
     * activity that it starts in that task is not the task's root, and it leaves: the main screen and the session
     * stay, and nothing crashed.
     */
    @Test
    public void theIconTappedAgainWhileLoggedInKeepsTheSession() throws Exception {
        StandInLogin app = new StandInLogin();
        try {
            Activity main = app.mainScreen("demo", "demo123");
            ActivityController<LauncherActivity> again = Robolectric.buildActivity(LauncherActivity.class,
                    RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
            shadowOf(again.get()).setIsTaskRoot(false);
            Activity launcher = again.setup().get();
            app.follow(2000, () -> false);

            assertTrue(launcher.isFinishing());
            assertFalse(main.isFinishing());
            assertTrue(Control.getInstance().isLoggedIn());
            assertFalse("a crash was recorded", CrashReporter.crashedRecently());
        } finally {
            app.close();
        }
    }
}
