package app.impact.options;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.contract2.ContractSearchJobTest;
import app.shared.ui.table.FixedColumnRowLayout;
import app.trader.shared.options.OptionsUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.shared.chart.profit.PerformanceChartView;

/**
 * Option chain from the app's start: log in, search ACME, open its contract details; the details' Options
 * button (shown for a contract with an option chain) opens the chain on ACME: its first expiry's strikes around
 * ACME's price, each row with its call's quote (ask) and its break-even (strike plus that premium); a row opens the
 * option's details (its cost, its maximum loss; on the screen with its title); back returns to the contract details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OptionChainJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The chain's rows on screen: {strike, ask} from each row's fixed cell and its last (price) cell. */
    private static List<double[]> rows(RecyclerView table) {
        List<double[]> rows = new ArrayList<>();
        for (int k = 0; table != null && k < table.getChildCount(); k++) {
            View row = table.getChildAt(k);
            if (!(row instanceof FixedColumnRowLayout) || row.findViewById(R.id.rowScrollablePart) == null) continue;
            String strike = ((TextView) row.findViewById(R.id.rowFixedPart).findViewById(R.id.TEXT)).getText().toString();
            ViewGroup cells = row.findViewById(R.id.columns_container);
            TextView ask = cells.getChildAt(cells.getChildCount() - 1).findViewById(R.id.TEXT);
            String price = ask.getText().toString().replaceAll("[^0-9.]", "");
            rows.add(new double[] {Double.parseDouble(strike.replaceAll("[^0-9.]", "")), price.isEmpty() ? 0 : Double.parseDouble(price)});
        }
        return rows;
    }

    /** The dialog's views of these ids are on its screen: shown, laid out inside its window, with a text. */
    static boolean onScreen(android.app.Dialog dialog, int... ids) {
        int height = dialog.getWindow().getDecorView().getHeight();
        for (int id : ids) {
            TextView v = dialog.findViewById(id);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            if (!v.isShown() || v.getText().length() == 0 || v.getHeight() == 0 || at[1] < 0 || at[1] + v.getHeight() > height) return false;
        }
        return true;
    }

    @Test
    public void detailsOptionsButtonOpensTheChainWithStrikes() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        ContractSearchJobTest.openDetails(app, ContractSearchJobTest.search(app, "ACME"));

        assertTrue("no Options button", app.follow(10000, () -> app.find(R.id.btn_options) != null && app.find(R.id.btn_options).isShown()));
        View section = app.find(R.id.sections_container);  // ACME's quote (as ContractDetailsJobTest reads it)
        assertTrue("no quote", app.follow(10000, () -> ((TextView) section.findViewById(R.id.low)).getText().length() > 0));
        double price = Double.parseDouble(((TextView) section.findViewById(R.id.low)).getText().toString());
        app.find(R.id.btn_options).performClick();
        assertTrue("no option chain: " + app.top().getClass().getName(),
                app.follow(10000, () -> app.top() instanceof ImpactOptionChainActivity));

        // the rows: ascending strikes from below ACME's price (today's low); each call's ask at least its intrinsic value
        assertTrue("no priced rows", app.follow(15000, () -> {
            List<double[]> rows = rows((RecyclerView) app.find(R.id.quotes_list));
            return rows.size() > 4 && rows.stream().allMatch(r -> r[1] > 0);
        }));
        List<double[]> rows = rows((RecyclerView) app.find(R.id.quotes_list));
        // the header: the name the details hand on (not the exchange) and the underlying's last price (its record's quote)
        String name = app.top().getIntent().<OptionsUtils.StartParams>getParcelableExtra(ImpactOptionChainFragment.INTENT_START_PARAM_KEY).underlyingSymbol();
        TextView symbol = (TextView) app.find(R.id.symbol_exchange), last = (TextView) app.find(R.id.last_price);
        assertTrue("header " + name + ": " + symbol.getText() + " " + last.getText(), "ACME".equals(name) && app.follow(10000, () ->
                symbol.getText().toString().startsWith("ACME") && last.getText().toString().matches(".*\\d+\\.\\d+.*")));
        assertTrue("strikes " + rows.get(0)[0] + ".." + rows.get(rows.size() - 1)[0] + ", ACME " + price,
                rows.get(0)[0] < price && rows.get(1)[0] > rows.get(0)[0]);
        for (double[] r : rows) {
            assertTrue("call " + r[0] + " at " + r[1] + ", ACME " + price, r[1] >= price - r[0] - 0.5);
        }
        // each call's Break even column: its strike plus the premium at the ask (the row's price)
        assertTrue("no break-even", app.follow(10000, () -> {
            RecyclerView list = (RecyclerView) app.find(R.id.quotes_list);
            List<double[]> shown = rows(list);
            for (int k = 0, j = 0; k < list.getChildCount(); k++) {
                View row = list.getChildAt(k);
                if (!(row instanceof FixedColumnRowLayout) || row.findViewById(R.id.rowScrollablePart) == null) continue;
                ViewGroup cells = row.findViewById(R.id.columns_container);
                String breakEven = ((TextView) cells.getChildAt(0).findViewById(R.id.text1)).getText().toString().replaceAll("[^0-9.]", "");
                double[] r = shown.get(j++);
                if (breakEven.isEmpty() || Math.abs(Double.parseDouble(breakEven) - r[0] - r[1]) > 0.2) return false;
            }
            return !shown.isEmpty();
        }));
        // a row opens its option's details: the cost of buying one (the premium, "Total price") and the most it can
        // lose (100 shares a contract: 100 x the premium)
        RecyclerView table = (RecyclerView) app.find(R.id.quotes_list);
        for (int k = 0; k < table.getChildCount(); k++) {
            if (table.getChildAt(k).findViewById(R.id.rowScrollablePart) != null) { table.getChildAt(k).performClick(); break; }
        }
        assertTrue("no option details: " + app.dialogTexts(), app.follow(10000, () -> {
            List<Double> values = new ArrayList<>();
            for (String text : app.dialogTexts()) {
                String number = text.replaceAll("[^0-9.]", "");
                if (number.matches("\\d+(\\.\\d+)?")) values.add(Double.parseDouble(number));
            }
            return values.stream().anyMatch(premium -> premium > 0 && values.stream().anyMatch(loss -> Math.abs(loss - 100 * premium) < 0.01));
        }));
        // titled with the side and the option (the record's note from the server)
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertTrue("title: " + title.getText(), title.getText().toString().matches("Buy ACME \\d{8} \\d+\\.\\d+ C"));
        // the title, break-even and maximum loss on the screen (not pushed off by the legs list)
        assertTrue("not on screen: " + app.dialogTexts(), app.follow(10000, () ->
                onScreen(ShadowDialog.getLatestDialog(), R.id.title, R.id.break_even_value, R.id.max_loss_value)));
        // and its profit/loss chart (the stand-in's "OD" P): at worst the premium paid, the maximum loss shown
        assertTrue("no profit/loss chart: " + app.dialogTexts(), app.follow(10000, () -> {
            PerformanceChartView chart = ShadowDialog.getLatestDialog().findViewById(R.id.performance_chart);
            if (chart == null || chart.chartData == null) return false;
            double worst = chart.chartData.points.stream().mapToDouble(p -> p.y).min().getAsDouble();
            return app.dialogTexts().stream().anyMatch(t -> t.replaceAll("[^0-9.]", "").equals(String.format("%.2f", -worst)));
        }));
        // and back: the chain closes onto the contract details
        app.top().onBackPressed();
        assertTrue("not back on the details: " + app.top().getClass().getName(),
                app.follow(5000, () -> app.top() instanceof ContractDetailsActivity3));
    }
}
