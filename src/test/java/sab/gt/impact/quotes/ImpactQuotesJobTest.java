package sab.gt.impact.quotes;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import control.Control;
import control.MarketDataChanges;
import control.Record;
import control.RecordListener;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/** Watchlists with streaming quotes (job 13): the Watchlist tab of the main screen, and a quote streaming from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ImpactQuotesJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void watchlistTabShowsThePageAndQuotesStream() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        assertNotNull("no main screen", app.login("demo", "demo123"));

        View tab = withText(app.find(R.id.bottomNavigation), "Watchlist");
        while (!tab.isClickable()) tab = (View) tab.getParent();
        tab.performClick();
        assertTrue("no watchlist page", app.follow(10000, () -> app.find(R.id.quotes_list) != null));
        assertTrue("the watchlist tab logged the session out", Control.getInstance().isLoggedIn());

        // a watchlist row's record (QuotesTableRow: Control.getRecord + subscribeListener) gets the stand-in's ticks
        Record acme = Control.getInstance().getRecord("100001@NASDAQ");
        List<String> lasts = new ArrayList<>();
        acme.subscribeListener(new RecordListener() {
            @Override
            public void onRecordChange(Record record, MarketDataChanges changes) {
                lasts.add(record.getLastPrice());
            }
        }, true);
        assertTrue("no quote streamed", app.follow(15000, () -> lasts.size() >= 2));
        assertNotNull(acme.getLastPrice());
        assertNotNull(acme.getBid());
        assertNotNull(acme.getAsk());
        Double.parseDouble(acme.getLastPrice());
    }
}
