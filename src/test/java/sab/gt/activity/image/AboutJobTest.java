package sab.gt.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * About. Nothing in this build starts AboutActivity (only the manifest names it: no menu item, registry
 * entry or starter builds its intent), so it is started by its class, as the host starts a declared screen; it shows
 * its image page and the version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AboutJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void aboutShowsItsPageAndTheVersion() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, AboutActivity.class));
        assertTrue("no about page", app.follow(10000, () -> app.top() instanceof AboutActivity && app.find(R.id.text_version) != null));
        assertEquals("1.4.831", ((TextView) app.find(R.id.text_version)).getText().toString());
        ViewFlipper pages = (ViewFlipper) app.find(R.id.swipe_ads);
        assertTrue("no image page", pages.getChildCount() > 0 && pages.getCurrentView().isShown());
    }
}
