package sab.gt.impact.friendreferral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import app.config.AppServices;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Refer a friend. This build shows no entry (AllocationLauncher gives no intent in the mobile build), so
 * the screen is started with the intent the app's own registry builds for it; the rest is taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class FriendReferralJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void referralScreenShowsItsShareActions() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(AppServices.activityRegistry().impactFriendReferralIntent(main));
        assertTrue("no referral page", app.follow(10000, () -> app.top() instanceof ImpactFriendReferralActivity
                && app.find(R.id.titleTextView) != null));
        assertEquals("Refer a friend", ((TextView) app.find(R.id.titleTextView)).getText().toString());
        assertEquals(View.VISIBLE, app.find(R.id.urlButton).getVisibility());
        assertEquals(View.VISIBLE, app.find(R.id.shareButton).getVisibility());

        // no allocation for this user: the code request ends in the error state, and the button can be tapped again
        withText(app.find(R.id.fragment_holder), "Copy link").performClick();
        assertTrue("no error shown", app.follow(5000, () -> app.find(R.id.errorImageView).getVisibility() == View.VISIBLE));
    }
}
