package sab.gt.impact.contractdetails3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import app.shared.chart.ChartPainter;
import app.shared.chart.ChartView;
import chart.ChartPaintSettings;
import com.google.android.material.tabs.TabLayout;
import android.widget.TextView;
import java.util.List;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioFragment;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.portfolio.view.PortfolioRow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.fyi.NotificationsJobTest;

/**
 * Contract details from the app's start: log in (alice holds ACME at the stand-in), open the portfolio page,
 * tap the ACME row; the contract details screen opens on ACME and shows its quote from the stand-in, and its chart
 * the stand-in's history bars, its market data the 52-week range, its header the latest bar's close, change and volume, its toolbar the bar sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ContractDetailsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The ACME row of the portfolio page's table (the page in portfolio[0]). */
    private static PortfolioRow acmeRow(StandInLogin app, PortfolioFragment[] portfolio) {
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof PortfolioFragment && ((PortfolioFragment) page).adapter() != null) {
                    portfolio[0] = (PortfolioFragment) page;
                    for (Object row : portfolio[0].adapter().getDisplayRows()) {
                        if ("ACME".equals(((PortfolioRow) row).getPosition().getSymbol())) return (PortfolioRow) row;
                    }
                }
            }
        }
        return null;
    }

    /** From the main screen: the portfolio's Positions page, a tap on its ACME row; contract details open on it. */
    public static void openAcmeDetails(StandInLogin app, Activity main) throws Exception {
        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);
        PortfolioFragment[] portfolio = new PortfolioFragment[1];
        assertTrue("no ACME row", app.follow(20000, () -> acmeRow(app, portfolio) != null));
        // a tap on the row (what the row view's click listener calls); the app waits up to 2 s (main looper clock) for
        // the record's eligibility: the looper runs without moving its clock until the screen is started
        portfolio[0].adapter().onRowClick(portfolio[0].adapter().getRows().indexOf(acmeRow(app, portfolio)));
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Shadows.shadowOf(app.top()).peekNextStartedActivity() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no contract details: " + app.top().getClass().getName(),
                app.follow(10000, () -> app.top() instanceof ContractDetailsActivity3));
    }

    /** The chart view on the screen (under v), or null. */
    private static ChartView chart(View v) {
        if (v instanceof ChartView) return (ChartView) v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            ChartView chart = chart(((ViewGroup) v).getChildAt(k));
            if (chart != null) return chart;
        }
        return null;
    }

    /**
     * The bars the chart on the screen was last painted with (its painter's series), 0 while it has none, is too
     * flat to be seen (under 100dp: its holder gives it its height, ContractDetailsFragment.updateChartSize) or its
     * main series was never drawn (the painter binds a canvas only in a pass that draws the series).
     */
    private static int chartBars(View root) {
        ChartView chart = chart(root);
        return chart != null && chart.getHeight() >= 100 * chart.getResources().getDisplayMetrics().density
                && chart.getChartPaintData() != null && chart.getChartPaintData().getInteraction() != null
                && chart.getChartPaintData().getInteraction().getMainPainter().getCanvas() != null
                ? chart.getChartPaintData().getInteraction().dataSize : 0;
    }

    /** A finger put down on (or lifted from) the middle of the view. */
    private static void touch(View v, int action) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void portfolioRowOpensDetailsWithTheQuote() throws Exception {
        app = new StandInLogin();
        openAcmeDetails(app, app.mainScreen("alice", "wonderland"));

        // the header names the contract; the market data section shows its quote (today's high/low) from the stand-in
        assertEquals("ACME", ((TextView) app.find(R.id.primaryText)).getText().toString());
        assertEquals("Acme Corporation", ((TextView) app.find(R.id.titleText)).getText().toString());
        // once each: the header's compact copy (secondaryText, titleTextSecondary ...) is not shown beside it
        View screen = app.top().getWindow().getDecorView();
        assertTrue("no header on screen", app.follow(5000, () -> NotificationsJobTest.shownTexts(screen).contains("Acme Corporation")));
        List<String> shown = NotificationsJobTest.shownTexts(screen);
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "ACME"));
        assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Acme Corporation"));
        View section = app.find(R.id.sections_container);
        assertTrue("no quote on the screen", app.follow(10000, () ->
                ((TextView) section.findViewById(R.id.high)).getText().length() > 0));
        double high = Double.parseDouble(((TextView) section.findViewById(R.id.high)).getText().toString());
        double low = Double.parseDouble(((TextView) section.findViewById(R.id.low)).getText().toString());
        assertTrue(high + " / " + low, low > 0 && low <= high);
        // and its 52-week band: the year's low and high from the stand-in's history, around today's range
        assertTrue("no 52-week range", app.follow(10000, () ->
                ((TextView) section.findViewById(R.id.high2)).getText().length() > 0
                && ((TextView) section.findViewById(R.id.low2)).getText().length() > 0));
        double high52 = Double.parseDouble(((TextView) section.findViewById(R.id.high2)).getText().toString());
        double low52 = Double.parseDouble(((TextView) section.findViewById(R.id.low2)).getText().toString());
        assertTrue(low52 + " / " + high52, low52 > 0 && low52 <= low && high <= high52 && low52 < high52);

        // the chart gets the stand-in's history bars and paints them
        assertTrue("no bars on the chart", app.follow(10000, () -> chartBars(app.top().getWindow().getDecorView()) > 1));

        // the chart's header (its balloon) shows the latest bar: its close (the last price) and its change from
        // open, signed; a finger on the chart hides it, lifted it shows again
        View balloon = app.find(R.id.balloon);
        assertTrue("no last price in the chart's header", app.follow(5000, () -> balloon.isShown()
                && ((TextView) balloon.findViewById(R.id.close)).getText().length() > 0));
        double last = Double.parseDouble(((TextView) balloon.findViewById(R.id.close)).getText().toString());
        assertTrue(last + " / " + low, Math.abs(last - low) < low / 10);
        String change = ((TextView) balloon.findViewById(R.id.change_percent)).getText().toString();
        assertTrue(change, change.matches("[+-]\\d+\\.\\d\\d%"));
        String volume = ((TextView) balloon.findViewById(R.id.volume)).getText().toString();
        assertTrue("the bar's volume: " + volume, volume.matches("\\d+") && Long.parseLong(volume) > 0);
        ChartView chart = chart(app.top().getWindow().getDecorView());
        touch(chart, MotionEvent.ACTION_DOWN);
        assertEquals(View.GONE, balloon.getVisibility());
        touch(chart, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, balloon.getVisibility());

        // the chart's toolbar offers the bar sizes the stand-in serves; a tap on "1H" charts hour bars
        TabLayout tabs = (TabLayout) app.find(R.id.chart_tabs);
        assertTrue("no bar sizes on the chart", app.follow(5000, () -> tabs.isShown() && tabs.getTabCount() > 1));
        TabLayout.Tab hour = null;
        for (int k = 0; k < tabs.getTabCount(); k++) {
            if ("1H".contentEquals(tabs.getTabAt(k).getText())) hour = tabs.getTabAt(k);
        }
        assertNotNull("no 1H tab", hour);
        hour.view.performClick();
        assertTrue("the chart keeps its bars", app.follow(10000, () -> chartBars(app.top().getWindow().getDecorView()) > 1
                && "1h".equals(chart.getChartPaintData().getInteraction().instrument.getIntervalLabel())));
    }

    @Test
    public void aChartWithNoRoomForItsPlotIsSkipped() throws Exception {
        app = new StandInLogin();
        openAcmeDetails(app, app.mainScreen("alice", "wonderland"));
        assertTrue("no bars on the chart", app.follow(10000, () -> chartBars(app.top().getWindow().getDecorView()) > 1));

        // a pass that leaves the main series no height (a chart shorter than its bands) has no layout: the painter
        // says so, and its caller skips drawing, rather than failing the paint
        ChartView chart = chart(app.top().getWindow().getDecorView());
        ChartPainter painter = chart.getChartPaintData().getInteraction();
        ChartPaintSettings settings = new ChartPaintSettings(0, 0, chart.getWidth(), chart.getHeight(), false,
                painter.getChartType());
        assertNull(painter.buildRenderer(settings, painter.getMainPainter().getDataSource(), 0));
    }
}
