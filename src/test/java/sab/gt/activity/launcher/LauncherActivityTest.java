package sab.gt.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import sab.gt.impact.splash.ImpactSplashActivity;

/** The start: the manifest's application and launcher activity lead to the splash screen. */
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
}
