package app.impact.options;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.contract2.ContractSearchJobTest;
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
import res.ViewIds;
import sab.gt.impact.orders.ImpactOrderEditActivity;
import sab.gt.impact.orders.ImpactOrderJobTest;
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OptionComboJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The chain's option rows (their fixed-part row views) on screen. */
    private static List<View> optionRows(RecyclerView table) {
        List<View> rows = new ArrayList<>();
        for (int k = 0; k < table.getChildCount(); k++) {
            if (table.getChildAt(k).findViewById(R.id.rowScrollablePart) != null) rows.add(table.getChildAt(k));
        }
        return rows;
    }

    /** The leg titles of the ticket's legs view. */
    private static List<String> legTexts(ViewGroup legsView) {
        List<String> texts = new ArrayList<>();
        for (int k = 0; k < legsView.getChildCount(); k++) {
            texts.add(((TextView) legsView.getChildAt(k).findViewById(ViewIds.legTitle)).getText().toString());
        }
        return texts;
    }

    /**
     * A combo of two calls built in the chain: a row's sheet "Add to strategy" makes it a leg (its legs sheet
     * opens), "Add another leg" goes back to the chain, a second row becomes the second leg ("2 legs"); the legs button
     * asks the server's combo identifier ("OD" "I"), whose sheet prices the spread, and its order button opens the
     * ticket on the combo, with the account's funds; its preview's amount counts the options' 100 shares, and Submit
     * books it at the stand-in by its legs, where it fills; View trades lists the legs' trades, and the drawer's
     * transaction history lists the order filled, named by its underlying over its legs.
     */
    @Test
    public void twoRowsOfTheChainBecomeTwoLegs() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        ContractSearchJobTest.openDetails(app, ContractSearchJobTest.search(app, "ACME"));
        assertTrue("no Options button", app.follow(10000, () -> app.find(R.id.btn_options) != null && app.find(R.id.btn_options).isShown()));
        app.find(R.id.btn_options).performClick();
        assertTrue("no option chain", app.follow(10000, () -> app.top() instanceof ImpactOptionChainActivity
                && app.find(R.id.quotes_list) != null && optionRows((RecyclerView) app.find(R.id.quotes_list)).size() > 4));
        optionRows((RecyclerView) app.find(R.id.quotes_list)).get(2).performClick();
        assertTrue("no option sheet", app.follow(10000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.add_to_strategy) != null));
        assertTrue("no Add to strategy", ImpactOrderJobTest.tap(app, "Add to strategy"));
        assertTrue("no legs sheet", app.follow(10000, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.strategy_create_order) != null));
        assertTrue("no Add another leg", app.follow(5000, () -> ImpactOrderJobTest.tap(app, "Add another leg")));
        app.follow(1000, () -> false);
        optionRows((RecyclerView) app.find(R.id.quotes_list)).get(4).performClick();
        TextView fab = (TextView) app.find(R.id.legs_fab);
        assertTrue("legs: " + fab.getText(), app.follow(10000, () -> "2 legs".contentEquals(fab.getText())));

        // the legs button: the server names the combo ("OD" "I"), its sheet prices it (both calls bought at their asks)
        fab.performClick();
        assertTrue("no combo sheet: " + app.dialogTexts(), app.follow(15000, () -> ShadowDialog.getLatestDialog().isShowing()
                && app.dialogTexts().stream().anyMatch(t -> t.matches("Total price: \\d+\\.\\d+"))));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertTrue("title: " + title.getText(), title.getText().toString().matches("\\+1 ACME .* C, \\+1 ACME .* C"));
        // its legs list: each call bought once, named
        RecyclerView legs = ShadowDialog.getLatestDialog().findViewById(R.id.leg_list);
        assertTrue("legs: " + app.dialogTexts(), app.follow(5000, () -> legs.getChildCount() == 2));
        for (int k = 0; k < 2; k++) {
            String leg = ((TextView) legs.getChildAt(k).findViewById(R.id.leg_description)).getText().toString();
            assertTrue("leg: " + leg, leg.matches("Buy 1 ACME \\d{8} \\d+\\.\\d\\d C"));
        }
        // the two strikes' break-even and maximum loss on the screen with its title, under the legs
        assertTrue("not on screen: " + app.dialogTexts(), app.follow(10000, () ->
                OptionChainJobTest.onScreen(ShadowDialog.getLatestDialog(), R.id.title, R.id.break_even_value, R.id.max_loss_value)));
        // and goes to the ticket: an order of the combo
        assertTrue("no Create order", ImpactOrderJobTest.tap(app, "Create order"));
        assertTrue("no ticket: " + app.top(), app.follow(15000, () -> app.top() instanceof ImpactOrderEditActivity
                && app.find(R.id.titleLabelTextViewS) != null && title.getText().toString()
                        .contentEquals(((TextView) app.find(R.id.titleLabelTextViewS)).getText())));
        // the ticket lists the combo's legs by their contracts
        assertTrue("ticket legs", app.follow(10000, () -> app.top().findViewById(R.id.legs) != null
                && legTexts(app.top().findViewById(R.id.legs)).size() == 2
                && legTexts(app.top().findViewById(R.id.legs)).stream().allMatch(t -> t.matches("Buy 1 ACME \\d{8} \\d+\\.\\d\\d C"))));
        // its texts: the limit order of the combo explained, the funds row named (no resource names)
        TextView decor = (TextView) app.find(R.id.impact_oe_order_type_decor_text);
        assertTrue("decoration: " + decor.getText(), app.follow(10000, () -> decor.getText().toString()
                .matches("Buy \\+1 ACME .* C, \\+1 ACME .* C combo at your limit price or better\\.")));
        String funds = ((TextView) app.find(R.id.buyingPowerLabelTextView)).getText().toString();
        assertTrue("funds: " + funds, funds.equals("Buying power") || funds.equals("Available funds"));
        // and its value: the account's funds that the stand-in streams to the ticket's subscription
        assertTrue("funds value", app.follow(10000, () -> "100K".contentEquals(((TextView) app.find(R.id.buyingPowerValueTextView)).getText())));
        // one combo bought: Preview shows the order of the combo at its limit, priced by the stand-in
        ImpactOrderJobTest.typeInto(app, R.id.QtyEditor, "1");
        // a limit a dollar over the spread's ask, so that it fills though the market moves
        String limit = String.format(java.util.Locale.ROOT, "%.2f",
                Double.parseDouble(((TextView) app.find(R.id.LmtPriceEditor)).getText().toString()) + 1);
        ImpactOrderJobTest.typeInto(app, R.id.LmtPriceEditor, limit);
        ImpactOrderJobTest.tap(app, R.id.oe_preview_button);
        assertTrue("no preview: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains("Submit buy")
                && app.dialogTexts().containsAll(java.util.Arrays.asList("Limit", limit, "Day", "Commission"))
                // the amount of one combo: its price times the 100 shares of each option
                && app.dialogTexts().contains(String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(limit) * 100))
                && app.dialogTexts().stream().anyMatch(t -> t.matches("Buy 1 \\+1 ACME .* C, \\+1 ACME .* C combo"))));
        // Submit: the stand-in books the combo by its legs and fills it; the post-trade screen shows it filled
        assertTrue(ImpactOrderJobTest.tap(app, "Submit buy"));
        assertTrue("no filled combo: " + app.top(), app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Filled")));
        String order = ((TextView) app.find(R.id.order_description)).getText().toString();
        assertTrue("order: " + order, order.matches("BUY 1 \\+1 ACME .* C, \\+1 ACME .* C LMT " + limit));
        // its View trades: the trades of the combo's order, one for each leg, each call bought once
        assertTrue(ImpactOrderJobTest.tap(app, "View trades"));
        assertTrue("no combo trades", app.follow(20000, () -> {
            android.widget.ListView list = (android.widget.ListView) app.find(R.id.trades_list);
            List<String> trades = new ArrayList<>();
            for (int k = 0; list != null && k < list.getChildCount(); k++) {
                trades.add(((TextView) list.getChildAt(k).findViewById(R.id.description_1)).getText().toString());
            }
            return trades.size() == 2 && trades.stream().allMatch(t -> t.matches("Buy 1 ACME \\d{8} \\d+\\.\\d\\d C"));
        }));
        app.top().onBackPressed();
        assertTrue("no post-trade", app.follow(10000, () -> app.top() instanceof ImpactPostTradeExperienceActivity));

        // back to the main screen; the drawer's transaction history lists the combo's order, filled
        assertTrue(ImpactOrderJobTest.tap(app, "Done"));
        for (int k = 0; k < 6 && !app.follow(2000, () -> app.top() instanceof sab.gt.activity.main.RootContainerActivity); k++) {
            app.top().onBackPressed();
        }
        ((app.activity.base.BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().performClick();
        app.follow(1000, () -> false);
        assertTrue("no drawer item", app.follow(5000, () -> {
            View item = StandInLogin.withText(app.find(R.id.nav_menu_recycler_view), "Transaction history");
            if (item != null) StandInLogin.tap(item);
            return item != null;
        }));
        // it opens on the tab last shown (Trades, from View trades): its Orders tab
        assertTrue("no Orders tab", app.follow(10000, () -> {
            View tab = app.top() instanceof sab.gt.impact.transactionhistory.ImpactTransactionHistoryActivity
                    ? StandInLogin.withText(app.find(R.id.tabs), "Orders") : null;
            if (tab != null) StandInLogin.tap(tab);
            return tab != null;
        }));
        assertTrue("no order row", app.follow(20000, () -> {
            android.widget.ListView list = (android.widget.ListView) app.find(R.id.live_orders_list);
            View row = list != null && list.getChildCount() > 0 ? list.getChildAt(0) : null;
            // the combo named by its underlying, its legs on the legs line
            return row != null && "Buy 1 ACME".contentEquals(((TextView) row.findViewById(R.id.description_1)).getText())
                    && ((TextView) row.findViewById(R.id.description_legs)).getText().toString()
                            .matches("\\+1 ACME \\d{8} \\d+\\.\\d\\d C / \\+1 ACME \\d{8} \\d+\\.\\d\\d C")
                    && "Filled".contentEquals(((TextView) row.findViewById(R.id.status)).getText());
        }));
    }
}
