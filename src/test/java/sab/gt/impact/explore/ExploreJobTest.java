package sab.gt.impact.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sab.gt.app.launch.StandInLogin.withText;

import android.app.Activity;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import app.activity.base.BaseSingleFragmentActivity;
import app.impact.search.ImpactQueryContractActivity;
import app.shared.web.DownloadJobTest;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import sab.gt.activity.melneno.restapiwebapp.WebAppProcessor;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.portfolio.ImpactPortfolioContainerFragment;
import ssoserver.RestWebAppSsoParamsMgr;

/**
 * The Explore tab of the main screen's bottom navigation, logged in on the in-process stand-in: the tab
 * switches the main screen's page to the Explore container, whose web app (the impact web app's "explore" page, its
 * address from the login's web apps file) loads once the SSO session is there, and the app's bridge hands the page the
 * session's headers, with which the stand-in answers it for the user; its stock scanner and search entries open
 * the scanner and the search; then the Watchlist tab keeps the bottom navigation and its Portfolio tab brings the
 * portfolio page back (the first screen is a navigation root, NavMenuBlankActivity.openPortfolio).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ExploreJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void exploreTabShowsTheExplorePage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");

        tapTab("Explore");
        assertTrue("no explore page", app.follow(10000, () -> app.find(R.id.explore_webapp_container) != null));
        BottomNavigationView nav = (BottomNavigationView) app.find(R.id.bottomNavigation);
        assertEquals("Explore", nav.getMenu().findItem(nav.getSelectedItemId()).getTitle().toString());

        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/impact_dashboard/explore";
        boolean loaded = app.follow(15000, () -> {
            String url = CalendarFlowTest.loadedUrl(app.find(R.id.explore_webapp_container));
            return url != null && url.startsWith(page);
        });
        assertTrue("explore page was not loaded: " + CalendarFlowTest.loadedUrl(app.find(R.id.explore_webapp_container)), loaded);
        // loaded with the SSO session of the login's session token (the page takes its URL as is, the session aside)
        Fragment container = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        ExploreWebAppFragment web = (ExploreWebAppFragment) container.getChildFragmentManager().findFragmentByTag("childWebappFragment");
        RestWebAppUrlLogic logic = web.getSubscription().urlLogic;
        RestWebAppSsoParamsMgr.SsoParams sso = RestWebAppSsoParamsMgr.paramsFor(logic.ssoType());
        assertTrue("no SSO session: " + sso, logic.requiresSso() && sso.isValid() && "demo".equals(sso.getUserId()));
        // the page gets the session from the app's bridge ($app.requestedOption: its calls' SSO headers), with which
        // the stand-in answers it for the user
        JSONObject header = new JSONObject(((WebAppProcessor.Gen2BaseWebappBridge) Shadows.shadowOf(DownloadJobTest.webView(web.getView()))
                .getJavascriptInterface("$app")).requestedOption()).getJSONObject("header");
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setRequestProperty("X-XYZAB", header.getString("X-XYZAB"));
        c.setRequestProperty("X-USERID", header.getString("X-USERID"));
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(c.getResponseCode() + " " + answer, c.getResponseCode() == 200 && answer.contains("<p>Demo Trader</p>"));

        // the page's stock scanner entry (its "stock_scanner_query" action, no preset) opens the stocks scanner
        web.getSubscription().onWebAppMessage("{\"action\":\"stock_scanner_query\"}");
        assertTrue("no scanner", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity
                && app.top().getIntent().hasExtra("sab.gt.selectcontract.scanner_type")));
        app.top().finish();

        // the explore page's search entry opens the contract search (the same screen: the app skips a start within
        // 500 ms of the last one, DebouncedIntentManager)
        app.follow(1000, () -> false);
        app.find(R.id.search_symbols_click).performClick();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity
                && !app.top().getIntent().hasExtra("sab.gt.selectcontract.scanner_type")));

        // back on the main screen: the Watchlist tab keeps the bottom navigation, its Portfolio tab brings the
        // portfolio page back
        app.top().finish();
        assertTrue("no main screen", app.follow(5000, () -> app.top() == main));
        tapTab("Watchlist");
        assertTrue("no watchlist page", app.follow(10000, () -> app.find(R.id.quotes_list) != null));
        assertTrue("the watchlist hid the bottom navigation", app.find(R.id.bottomNavigation).isShown());
        tapTab("Portfolio");
        assertTrue("no portfolio page", app.follow(10000, () -> app.top() instanceof BaseSingleFragmentActivity
                && ((BaseSingleFragmentActivity<?>) app.top()).fragment() instanceof ImpactPortfolioContainerFragment));
    }

    private void tapTab(String title) {
        View tab = withText(app.find(R.id.bottomNavigation), title);
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
    }
}
