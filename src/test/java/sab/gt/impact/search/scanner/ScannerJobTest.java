package sab.gt.impact.search.scanner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Scanners from the app's start: logged in, the toolbar's search opens the search screen on its Stocks page,
 * the stock scanner's filters from the stand-in; an industry picked there, its "Stock scanner" button opens the
 * scanner's instruments, and their rows show the stand-in's stocks of that industry; the ETFs page's "ETF scanner"
 * lists the stand-in's ETF by its symbol, its price beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ScannerJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    private static Fragment find(List<Fragment> fragments, Class<?> cls) {
        for (Fragment f : fragments) {
            if (cls.isInstance(f) && f.getView() != null) return f;
            Fragment inner = find(f.getChildFragmentManager().getFragments(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    private Fragment shown(Class<?> cls) {
        Activity top = app.top();
        return top instanceof FragmentActivity ? find(((FragmentActivity) top).getSupportFragmentManager().getFragments(), cls) : null;
    }

    private static boolean showsAny(View v, String... texts) {
        for (String t : texts) if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) return true;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            if (showsAny(((ViewGroup) v).getChildAt(k), texts)) return true;
        }
        return false;
    }

    @Test
    public void stocksScannerShowsTheStandInsStocks() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        // the toolbar's search; its first page (Stocks) holds the stock scanner's filters
        app.find(R.id.search_button).performClick();
        assertTrue("no scanner filters", app.follow(20000, () -> {
            Fragment f = shown(ScannerFiltersFragment.class);
            return f != null && f.getView().findViewById(R.id.searchButton).isEnabled();
        }));
        // the stand-in's two filters (industry, sort) shown in the page's list; a person picks the industry Technology
        View filters = shown(ScannerFiltersFragment.class).getView().findViewById(R.id.filterRecyclerView);
        assertTrue("filters not shown", app.follow(5000, () -> filters.isShown() && ((RecyclerView) filters).getChildCount() == 2));
        StandInLogin.tap(StandInLogin.withText(filters, "Technology"));
        shown(ScannerFiltersFragment.class).getView().findViewById(R.id.searchButton).performClick();
        assertTrue("no scanner rows", app.follow(20000, () -> app.top() instanceof ScannerInstrumentsActivity
                && showsAny(app.top().getWindow().getDecorView(), "HOOL", "INIT", "TYRL")));
        assertFalse("a stock of another industry", showsAny(app.top().getWindow().getDecorView(), "ACME", "GLBX", "UMBR"));

        // back on the search screen, its ETFs page: the ETF scanner's row carries the fund's symbol
        app.top().finish();
        assertTrue("no search screen", app.follow(5000, () -> !(app.top() instanceof ScannerInstrumentsActivity)));
        StandInLogin.tap(StandInLogin.withText(app.top().getWindow().getDecorView(), "ETFs"));
        assertTrue("no ETF scanner", app.follow(10000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), "ETF scanner") != null));
        app.follow(1000, () -> false); // the app skips a start within 500 ms of the last one (DebouncedIntentManager)
        StandInLogin.withText(app.top().getWindow().getDecorView(), "ETF scanner").performClick();
        assertTrue("no ETF row with its symbol", app.follow(20000, () -> app.top() instanceof ScannerInstrumentsActivity
                && showsAny(app.top().getWindow().getDecorView(), "SPYX")));
        // the row shows the fund's price beside its symbol, within the row
        View row = StandInLogin.withText(app.top().getWindow().getDecorView(), "SPYX");
        while (!(row instanceof app.shared.ui.table.FixedColumnRowLayout)) row = (View) row.getParent();
        TextView price = row.findViewById(R.id.text1);
        android.graphics.Rect shown = new android.graphics.Rect(), inRow = new android.graphics.Rect();
        assertTrue("price not shown: " + price.getText(), price.getText().length() > 0 && price.getGlobalVisibleRect(shown)
                && row.getGlobalVisibleRect(inRow) && inRow.contains(shown));
    }
}
