package sab.gt.activity.futuredelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.converter.ConverterJobTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Physical delivery from the app's start: fred holds an index future (ESX Mar 2027) at the stand-in, which
 * grants physical delivery (feature ALLOW_PHYSDEL) and marks a held future deliverable; his ESX row opens contract
 * details, whose position section offers "Delivery"; it opens the delivery screen on the web app the stand-in's web
 * apps file names for "physical_delivery", signed in,
 * which the stand-in serves with his positions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DeliveryJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void deliveryOfAHeldFutureOpensTheDeliveryPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("fred", "futures1");
        ConverterJobTest.tapRow(app, main, "ESX");
        // as ContractDetailsJobTest: the opener waits for the record (main looper clock) before it starts the screen
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Shadows.shadowOf(main).peekNextStartedActivity() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no contract details", app.follow(10000, () -> app.top() instanceof ContractDetailsActivity3));

        String delivery = app.top().getString(R.string.DELIVERY);
        assertTrue("no delivery button", app.follow(15000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), delivery) != null));
        app.follow(600, () -> false); // a person's tap comes after the 500 ms in which a second start is dropped (DebouncedIntentManager)
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), delivery));

        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/physical_delivery";
        assertTrue("delivery page not loaded: " + app.top(), app.follow(15000, () -> {
            String url = app.top() instanceof DeliveryIntentActivity ? CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) : null;
            return url != null && url.startsWith(page) && url.contains("session=");
        }));
        // the stand-in's page for the signed-in session: the held future among the positions
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection c = (HttpURLConnection) new URL(CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView())).openConnection();
        assertEquals(200, c.getResponseCode());
        String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Fred Example") && html.contains("ESX"));
    }
}
