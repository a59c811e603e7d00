package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Pending portal tasks: carol's account is pending at the stand-in, so after her login the app's CQE client
 * finds the pending tasks service and one task; the drawer shows the pending tasks item, and its tap opens the
 * task's page (the SSO login link of her session), which the stand-in serves with the task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PendingTasksJobTest {
    private StandInLogin app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void pendingTaskItemOpensItsPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("carol", "newcomer");
        String title = main.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP);
        View list = main.findViewById(R.id.nav_menu_recycler_view);
        assertTrue("no pending tasks item", app.follow(15000, () -> StandInLogin.withText(list, title) != null));
        // a device has a browser for web links; Robolectric's package manager none
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        Shadows.shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        View row = StandInLogin.withText(list, title);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();

        // the page is a browser's (ACTION_VIEW, no screen of the app): watched for while the app's screens start
        Intent page = null;
        long end = System.currentTimeMillis() + 10000;
        while (page == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = Shadows.shadowOf(main).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                page = next;
            } else if (next != null) {
                app.follow(10, () -> true);
            }
        }
        assertNotNull("no page opened", page);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        java.net.CookieHandler.setDefault(new CookieManager());
        HttpURLConnection c = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        assertEquals(200, c.getResponseCode());
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("Complete your application for U400001"));
    }
}
