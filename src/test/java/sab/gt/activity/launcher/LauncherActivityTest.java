package sab.gt.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.impact.splash.ImpactSplashActivity;

/** The start: the manifest's application and launcher activity lead to the splash screen, or the crash screen after a crash. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherOpensTheSplashScreenAndFinishes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TwsApp);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the launcher starts no screen", next);
        assertEquals(ImpactSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Activity splash = Robolectric.buildActivity(ImpactSplashActivity.class, next).setup().get();
        assertNotNull(splash.findViewById(R.id.bottomNavigation));
    }

    /** After an uncaught exception the next start shows the crash screen, whose Continue goes on to the splash. */
    @Test
    public void aCrashShowsTheCrashScreenAtTheNextStart() throws Exception {
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("a crash");
        });
        crash.start();
        crash.join();

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the crash screen closed", launcher.isFinishing());
        assertTrue(((TextView) launcher.findViewById(R.id.crashNoticeTextView)).getText().length() > 0);
        launcher.findViewById(R.id.continueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ImpactSplashActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
