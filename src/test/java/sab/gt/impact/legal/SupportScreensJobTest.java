package sab.gt.impact.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The legal page (support and contact us: ContactUsJobTest). This build shows no entry to it (the legal item
 * needs a standard build, ImpactMenuItems): it is started with the intent of its menu item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class SupportScreensJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void legalPageLoads() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, ImpactLegalActivity.class));

        assertTrue("no legal page: " + CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view)), app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view));
            return app.top() instanceof ImpactLegalActivity && url != null && url.contains("disclosure");
        }));
        HttpURLConnection answer = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.find(R.id.tws_web_view))).openConnection();
        assertEquals(200, answer.getResponseCode());
        // its title, the screen's label
        assertEquals("Legal", ((TextView) ((ImpactLegalActivity) app.top()).getTwsToolbar().getTitleView()).getText().toString());
    }
}
