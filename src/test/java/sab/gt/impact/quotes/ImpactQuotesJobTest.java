package sab.gt.impact.quotes;

import static sab.gt.app.launch.StandInLogin.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Watchlists with streaming quotes: the demo user's Watchlist tab shows the stand-in's rows, and their prices move;
 * a row opens its contract details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ImpactQuotesJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void watchlistTabShowsThePageAndQuotesStream() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");

        View tab = withText(app.find(R.id.bottomNavigation), "Watchlist");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        assertTrue("no watchlist page", app.follow(10000, () -> app.find(R.id.quotes_list) != null));
        assertTrue("the watchlist tab logged the session out", Control.getInstance().isLoggedIn());

        // the new user's watchlist (the stand-in's answer to the app's initial cloud watchlist setup "SW") shows the
        // ACME row; its last price (the row's first value cell) moves with the stand-in's ticks
        assertTrue("no ACME row on the watchlist", app.follow(15000, () -> withText(app.find(R.id.quotes_list), "ACME") != null));
        View row = withText(app.find(R.id.quotes_list), "ACME");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        TextView last = row.findViewById(R.id.TEXT);
        String first = last.getText().toString();
        Double.parseDouble(first);
        assertTrue("the ACME row's price never changed", app.follow(20000, () -> !first.contentEquals(last.getText())));

        // a tap on the row opens its contract details, whose header names the contract by its symbol (the
        // market data's SYMBOL), as from the portfolio
        StandInLogin.tap(withText(app.find(R.id.quotes_list), "ACME"));
        assertTrue("no contract details: " + app.top(), app.follow(10000, () -> app.top() instanceof ContractDetailsActivity3));
        assertTrue("header " + app.find(R.id.primaryText), app.follow(10000, () -> app.find(R.id.primaryText) != null
                && "ACME".contentEquals(((TextView) app.find(R.id.primaryText)).getText())));
        assertEquals("Acme Corporation", ((TextView) app.find(R.id.titleText)).getText().toString());
    }
}
