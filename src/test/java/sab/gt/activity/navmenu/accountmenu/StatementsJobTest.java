package sab.gt.activity.navmenu.accountmenu;

import sab.gt.activity.calendar.CalendarFlowTest;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import app.uar.UarDataManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;

/**
 * The account menu, logged in on the in-process stand-in. This build shows no entry to the account menu (AccountDetailsAdapter's
 * manage button is for builds without Impact trading; the account drawer is the other build's): its screen is started
 * with the intent AccountMenu builds for its item. The account menu's "Statements & Tax" screen lists the statement links
 * the user's access rights allow (UAR request after the login's links, "B" statements_and_tax), and "Activity
 * Statements" opens the generic SSO page (SSO action RM_STATEMENTS) on the page the SSO server signed it into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StatementsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static PreferenceScreen links(Activity a) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragmentCompat) return ((PreferenceFragmentCompat) f).getPreferenceScreen();
        }
        return null;
    }

    @Test
    public void activityStatementsOpenTheirSsoPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        // the screen filters its links by the user's access rights: they must have come (a screen opened after the
        // request's 2 s timeout but before a slow reply gets none: UarDataManager.processFail, then an empty filter)
        assertTrue("no access rights after the login", app.follow(15000, () -> UarDataManager.INSTANCE.getCurrentUarResponse() != null));

        main.startActivity(AccountMenuSubActivity.Companion.createIntent(main, AccountMenuSubActivity.SubScreenType.StatementsAndTax));
        assertTrue("no statement links", app.follow(15000, () -> app.top() instanceof AccountMenuSubActivity
                && links(app.top()) != null && links(app.top()).getPreferenceCount() == 4));
        assertNotNull(links(app.top()).findPreference("RM_TAX_FORMS"));

        links(app.top()).findPreference("RM_STATEMENTS").performClick();
        assertTrue("the statements page was not loaded", app.follow(15000, () -> CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) != null));
        String url = CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView());
        assertTrue(url, url.startsWith("http://127.0.0.1:" + app.server.getHttpPort() + "/sso/Login?session="));
    }
}
