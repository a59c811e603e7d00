package sab.gt.activity.debug.lorvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.activity.debug.DebugActivity;
import com.google.android.material.tabs.TabLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The debug screen (ping, web app debug) and its authenticator errors after the login. This build
 * shows no entry to the debug screen (NavMenuBuilder's debug item needs debug keys): it is started with that item's
 * intent; its key errors tab's button opens the errors list; a tapped error shows as the authenticator's error screen
 * with its description, and its button returns to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LorvaViaErrorsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The debug screen's Ping page shows the server's answers to its pings; its WebApp Debug page loads a typed address. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void pingCountsAnswersAndWebAppDebugLoadsTheTypedPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, DebugActivity.class));
        assertTrue("no debug screen", app.follow(10000, () -> app.top() instanceof DebugActivity && app.find(R.id.tabLayout) != null));
        TextView ping = (TextView) withText(app.find(R.id.tabLayout), "Ping");
        StandInLogin.tap(ping);
        assertTrue("no ping page", app.follow(5000, () -> app.find(R.id.ping_interval_text) != null && app.find(R.id.ping_interval_text).isShown()));
        // its tab shows the whole title
        assertTrue("tab title cut short: " + ping.getLayout().getLineCount() + " lines, " + ping.getWidth() + " wide",
                ping.getLayout().getLineCount() == 1 && ping.getLayout().getEllipsisCount(0) == 0);
        StandInLogin.type((EditText) app.find(R.id.ping_interval_text), "1");
        StandInLogin.tap(withText(app.find(R.id.viewPager), "Start pinging"));
        assertTrue("no answer counted: " + ((TextView) app.find(R.id.stats_data)).getText(), app.follow(15000,
                () -> ((TextView) app.find(R.id.stats_data)).getText().toString().matches("(?s)Msg processed: [1-9].*")));
        StandInLogin.tap(withText(app.find(R.id.viewPager), "Stop pinging"));

        StandInLogin.tap(withText(app.find(R.id.tabLayout), "WebApp Debug"));
        assertTrue("no web app page", app.follow(5000, () -> app.find(R.id.urlText) != null && app.find(R.id.urlText).isShown()));
        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/markets";
        StandInLogin.type((EditText) app.find(R.id.urlText), page);
        StandInLogin.tap(withText(app.find(R.id.viewPager), "Load URL"));
        View webApp = app.find(R.id.urlText);
        while (!(webApp instanceof CoordinatorLayout)) webApp = (View) webApp.getParent();
        View loaded = webApp;
        assertTrue("typed page not loaded: " + CalendarFlowTest.loadedUrl(loaded), app.follow(10000,
                () -> String.valueOf(CalendarFlowTest.loadedUrl(loaded)).startsWith(page)));
    }

    @Test
    public void errorsListShowsEachErrorScreen() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, DebugActivity.class));
        assertTrue("no debug screen", app.follow(10000, () -> app.top() instanceof DebugActivity && app.find(R.id.tabLayout) != null));
        ((TabLayout) app.find(R.id.tabLayout)).getTabAt(4).view.performClick();
        assertTrue("no key errors page", app.follow(5000, () -> withText(app.find(R.id.viewPager), "Ok") != null
                && withText(app.find(R.id.viewPager), "Ok").isShown()));
        withText(app.find(R.id.viewPager), "Ok").performClick();
        assertTrue("no error rows", app.follow(10000, () -> app.top() instanceof LorvaViaErrorsActivity && app.find(R.id.errorsRecyclerView) != null
                && ((RecyclerView) app.find(R.id.errorsRecyclerView)).getChildCount() > 0));
        RecyclerView list = (RecyclerView) app.find(R.id.errorsRecyclerView);
        TextView firstDescription = list.getChildAt(0).findViewById(R.id.descriptionTextView);
        String description = firstDescription.getText().toString();

        list.getChildAt(0).performClick();
        assertTrue("no error screen", app.follow(5000, () -> app.find(R.id.contentTextView) != null));
        assertTrue(((TextView) app.find(R.id.contentTextView)).getText().length() > 0);
        app.find(R.id.positiveButton).performClick();
        assertTrue("not back to the list", app.follow(5000, () -> app.find(R.id.errorsRecyclerView) != null));
        assertEquals(description, ((TextView) ((RecyclerView) app.find(R.id.errorsRecyclerView)).getChildAt(0)
                .findViewById(R.id.descriptionTextView)).getText().toString());
    }

    /** The Authentication page's biometric button on a device without biometrics set up (no prompt built) keeps the page. */
    @Test
    public void biometricButtonWithoutBiometricsKeepsThePage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        // a device without biometric hardware
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
        main.startActivity(new Intent(main, DebugActivity.class));
        assertTrue("no debug screen", app.follow(10000, () -> app.top() instanceof DebugActivity && app.find(R.id.tabLayout) != null));
        ((TabLayout) app.find(R.id.tabLayout)).getTabAt(5).view.performClick();
        assertTrue("no authentication page", app.follow(5000, () -> app.find(R.id.authBiometric) != null && app.find(R.id.authBiometric).isShown()));
        app.find(R.id.authBiometric).performClick();
        assertTrue("page gone", app.follow(1000, () -> app.top() instanceof DebugActivity && app.find(R.id.authBiometric).isShown()));
    }

    /** Recreated (its pages restored by the pager), the debug screen's key errors button still opens the errors list. */
    @Test
    public void keyErrorsButtonOpensTheListAfterRecreation() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        main.startActivity(new Intent(main, DebugActivity.class));
        assertTrue("no debug screen", app.follow(10000, () -> app.top() instanceof DebugActivity && app.find(R.id.tabLayout) != null));
        ((TabLayout) app.find(R.id.tabLayout)).getTabAt(4).view.performClick();
        Activity debug = app.top();
        assertTrue("no key errors page", app.follow(5000, () -> withText(app.find(R.id.viewPager), "Ok") != null));
        debug.recreate();
        assertTrue("not recreated", app.follow(5000, () -> app.top() != debug && withText(app.find(R.id.viewPager), "Ok") != null
                && withText(app.find(R.id.viewPager), "Ok").isShown()));
        withText(app.find(R.id.viewPager), "Ok").performClick();
        assertTrue("no errors list", app.follow(10000, () -> app.top() instanceof LorvaViaErrorsActivity));
    }
}
