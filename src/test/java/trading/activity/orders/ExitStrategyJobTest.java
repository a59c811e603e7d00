package trading.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Exit strategy from the app's start: olga holds an ACME call; Portfolio, its row, contract details; the
 * position section's buttons are swiped along to "Exit strategy" (the stand-in marks a held position's exit
 * strategy available, EXIT_STRATEGY), which opens the exit strategy screen for the position: the chart, the profit
 * taker / stop loss panels, and the order's rules and its exit rules loaded from the stand-in; its Create orders
 * opens the preview sheet of the exit orders, priced from the position's mark price (their profit and loss in the
 * option's currency), whose Submit places them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ExitStrategyJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    @Test
    public void exitStrategyOfAHeldOptionShowsItsChartAndPanels() throws Exception {
        // olga's call expires on the stand-in's first weekly expiry, the next Friday (Options.expiry(0))
        String option = "ACME " + LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
                .format(DateTimeFormatter.BASIC_ISO_DATE) + " 125.00 C";
        app = new StandInLogin();
        app.mainScreen("olga", "options1");
        assertTrue("no Portfolio tab", app.follow(10000, () -> tapText(app.find(R.id.bottomNavigation), "Portfolio")));
        assertTrue("no contract details", app.tapUntil(60000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(),
                option), () -> app.top() instanceof ContractDetailsActivity3));

        // the position's buttons: Close position shows; the row is swiped along to its last button, Exit strategy
        String exit = app.top().getString(R.string.EXIT_STRATEGY);
        assertTrue("no position buttons", app.follow(20000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), "Close position") != null));
        RecyclerView buttons = (RecyclerView) StandInLogin.withText(app.top().getWindow().getDecorView(), "Close position").getParent();
        buttons.scrollToPosition(buttons.getAdapter().getItemCount() - 1);
        assertTrue("no Exit strategy", app.follow(10000, () -> StandInLogin.withText(buttons, exit) != null));
        app.follow(600, () -> false); // a person's tap comes after the 500 ms in which a second start is dropped
        StandInLogin.tap(StandInLogin.withText(buttons, exit));
        assertTrue("no exit strategy screen", app.follow(20000, () -> app.top() instanceof ExitStrategyActivity));
        ExitStrategyActivity screen = (ExitStrategyActivity) app.top();

        assertTrue("no rules", app.follow(20000, () -> screen.getSubscription().hasBothRules()));
        assertEquals(exit, ((TextView) screen.getTwsToolbar().getTitleView()).getText().toString());
        assertNotNull(StandInLogin.withText(screen.findViewById(R.id.profit_taker), "Profit taker"));
        assertNotNull(StandInLogin.withText(screen.findViewById(R.id.stop_loss), "Stop loss"));
        assertTrue(((ViewGroup) screen.findViewById(R.id.chart_content)).getChildCount() > 0);
        assertTrue(option.contentEquals(((TextView) screen.findViewById(R.id.symbol)).getText()));
        // the exits are priced from the position's mark price (one tick above and below it): both show, Create orders on
        ExitStrategyPriceEditor profit = screen.findViewById(R.id.profit_taker).findViewById(R.id.price_value);
        ExitStrategyPriceEditor loss = screen.findViewById(R.id.stop_loss).findViewById(R.id.price_value);
        assertTrue("no exit prices", app.follow(10000, () -> profit.getText().length() > 0 && loss.getText().length() > 0));
        String limit = profit.getText().toString();
        String stop = loss.getText().toString();
        assertTrue(limit + " " + stop, Double.parseDouble(limit) > Double.parseDouble(stop));
        assertTrue(screen.findViewById(R.id.create_orders).isEnabled());
        // each exit's profit or loss is an amount in the option's currency
        for (int panel : new int[] {R.id.profit_taker, R.id.stop_loss}) {
            CharSequence amount = ((TextView) screen.findViewById(panel).findViewById(R.id.profit_loss_value)).getText();
            assertTrue(amount.toString(), amount.toString().matches("-?[\\d.,]+ USD"));
        }
        // typed prices are kept: 3.00 and 1.00 (typing into the stop loss ends the profit taker's edit, Create orders
        // the stop loss's); the preview sheet shows the exit orders for the held contract, its account, quantity and prices
        StandInLogin.type(StandInLogin.field(profit), "3.00");
        StandInLogin.type(StandInLogin.field(loss), "1.00");
        StandInLogin.tap(screen.findViewById(R.id.create_orders));
        assertTrue("no preview: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().containsAll(
                Arrays.asList("U800001", "Symbol", option, "Quantity", "1", "Bracket", "3.00", "1.00", "Submit"))));
        // Submit places both exits at the server: the screen closes and contract details lists them as working orders
        // (or, where the price reached one meanwhile, that one filled and the other cancelled with it)
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Submit"));
        assertTrue("no exit orders", app.follow(20000, () -> app.top() instanceof ContractDetailsActivity3
                && app.find(R.id.live_orders_list) instanceof ListView && ((ListView) app.find(R.id.live_orders_list)).getCount() == 2
                && StandInLogin.withText(app.find(R.id.live_orders_list), "Sell 1 " + option) != null
                && (StandInLogin.withText(app.find(R.id.live_orders_list), "Submitted") != null
                        || StandInLogin.withText(app.find(R.id.live_orders_list), "Cancelled") != null)));
        // an exit order's row opens its ticket, whose price panel names the contract and its price in words
        StandInLogin.tap(StandInLogin.withText(app.find(R.id.live_orders_list), "Sell 1 " + option));
        assertTrue("no ticket", app.follow(10000, () -> app.find(R.id.priceLabel) instanceof TextView
                && ((TextView) app.find(R.id.priceLabel)).length() > 0));
        assertEquals(option + " Price", ((TextView) app.find(R.id.priceLabel)).getText().toString());
    }

    /** Taps the view showing the text under the root; false if none. */
    private static boolean tapText(View root, String text) {
        View v = StandInLogin.withText(root, text);
        if (v != null) StandInLogin.tap(v);
        return v != null;
    }
}
