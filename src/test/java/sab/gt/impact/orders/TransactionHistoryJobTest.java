package sab.gt.impact.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sab.gt.impact.orders.ImpactOrderJobTest.placeWorkingBuy;
import static sab.gt.impact.orders.ImpactOrderJobTest.tap;
import static sab.gt.impact.orders.ImpactOrderJobTest.typeInto;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import app.activity.trades.InfoRow;
import app.activity.trades.InfoTable;
import app.shared.ui.component.PrivacyAware;
import app.shared.ui.component.PrivacyDisplayMode;
import sab.gt.activity.main.RootContainerActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.impact.transactionhistory.ImpactTradeDetailsActivity;
import sab.gt.impact.transactionhistory.ImpactTransactionHistoryActivity;

/**
 * The orders from the app's start: a working limit buy placed from contract details' ticket, then
 * the drawer's transaction history: its orders list shows the order (side, size, name, status); the Transactions
 * tab shows its page to a logged-in user (not the read-only prompt); the order's row opens the ticket on it, whose
 * Modify changes its limit at the stand-in; opened again, its Cancel order, confirmed, cancels it and the row says so.
 * A filled buy's trade row is on screen, says Filled and opens its details: the stock's header (side, quantity, account, symbol),
 * its average price, the company's name; the portfolio's Orders tab shows the filled order (side, size, price), its time,
 * its quantity and average price, and takes a sort chosen on its sort pill at once (a working sell before the buy).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the status badges' art is read as drawn
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class TransactionHistoryJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** Taps the text under the view of the id as a finger does (a drawer row, a tab, a list row). */
    private boolean tapIn(int id, String text) {
        View v = StandInLogin.withText(app.find(id), text);
        if (v != null) StandInLogin.tap(v);
        return v != null;
    }

    /** Back, as a person presses it (once a second), until the main screen shows; false if it does not. */
    public static boolean backToMain(StandInLogin app) {
        long[] back = {0};
        return app.follow(20000, () -> {
            if (app.top() instanceof RootContainerActivity) return true;
            if (System.currentTimeMillis() > back[0]) {
                back[0] = System.currentTimeMillis() + 1000;
                app.top().onBackPressed();
            }
            return false;
        });
    }

    /** The main screen's drawer opened by its toolbar icon, and its Transaction history item tapped. */
    public static void openTransactionHistory(StandInLogin app) {
        ((BaseActivity<?>) app.top()).getTwsToolbar().getNavigationView().performClick();
        app.follow(1000, () -> false);
        assertTrue("no drawer item", app.follow(5000, () -> {
            View item = StandInLogin.withText(app.find(R.id.nav_menu_recycler_view), "Transaction history");
            if (item != null) StandInLogin.tap(item);
            return item != null;
        }));
    }

    /** The orders list's first row shows the order and the status, whose word can be read on its badge. */
    private boolean firstRowShows(String order, String status) {
        ListView list = (ListView) app.find(R.id.live_orders_list);
        View row = list != null && list.getChildCount() > 0 ? list.getChildAt(0) : null;
        return row != null && order.contentEquals(((TextView) row.findViewById(R.id.description_1)).getText())
                && status.contentEquals(((TextView) row.findViewById(R.id.status)).getText())
                && readable((TextView) row.findViewById(R.id.status));
    }

    /** The text's colour stands out from its badge's (contrast of 4.5 at least). */
    private static boolean readable(TextView text) {
        android.graphics.Bitmap badge = ((BitmapDrawable) text.getBackground()).getBitmap();
        int back = badge.getPixel(badge.getWidth() / 2, badge.getHeight() / 2);
        return androidx.core.graphics.ColorUtils.calculateContrast(text.getCurrentTextColor(), back) >= 4.5;
    }

    /** With privacy mode on, a trade details row that hid its amount, reused for the Exchange row, shows the exchange. */
    @Test
    public void reusedDetailRowShowsItsPlainValue() {
        class PrivacyOn extends ContextThemeWrapper implements PrivacyAware {
            PrivacyOn(Context base) { super(base, R.style.AppTheme); }
            @Override public void privacyMode(boolean enabled) { }
            @Override public boolean privacyMode() { return true; }
        }
        View row = LayoutInflater.from(new PrivacyOn(RuntimeEnvironment.getApplication())).inflate(R.layout.impact_trade_detail_row_layout, null);
        InfoTable.InfoCell cell = new InfoTable.InfoCell(row);
        cell.updateValue(InfoRow.create(new InfoRow.InfoRowBuilder("Net amount", "1000.00", PrivacyDisplayMode.HIDE, false)));
        assertEquals(PrivacyDisplayMode.HIDDEN_TEXT, cell.valueView.getText().toString());
        cell.updateValue(InfoRow.create(new InfoRow.InfoRowBuilder("Exchange", "NASDAQ", PrivacyDisplayMode.NORMAL, false)));
        assertEquals("NASDAQ", cell.valueView.getText().toString());
    }

    @Test
    public void workingOrderIsListedAndCancelledFromTheList() throws Exception {
        app = new StandInLogin();
        placeWorkingBuy(app);
        assertTrue(tap(app, "Done"));
        assertTrue(app.follow(10000, () -> !(app.top() instanceof ImpactPostTradeExperienceActivity)));
        app.top().onBackPressed();

        // the drawer's transaction history
        assertTrue("no main screen", app.follow(10000, () -> app.top() instanceof RootContainerActivity));
        openTransactionHistory(app);
        boolean opened = app.follow(10000, () -> app.top() instanceof ImpactTransactionHistoryActivity);
        assertTrue("no transaction history " + app.top(), opened);
        assertTrue("no order row", app.follow(20000, () -> firstRowShows("Buy 3 ACME", "Submitted")));

        // the Transactions tab, after a full login: its page, not the read-only prompt
        assertTrue(tapIn(R.id.tabs, "Transactions"));
        assertTrue("no transactions page", app.follow(10000, () -> app.find(R.id.transactions_webapp_container).isShown()
                && !app.find(R.id.login_container).isShown()));
        assertTrue(tapIn(R.id.tabs, "Orders"));

        // the row opens the ticket on the order: Modify, a new limit, Preview and Submit change it at the stand-in
        assertTrue(app.follow(5000, () -> tapIn(R.id.live_orders_list, "Buy 3 ACME")));
        assertTrue("no Modify", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity && tap(app, "Modify")));
        // the ticket holds the order's limit
        assertTrue("no limit on the order's ticket", app.follow(5000, () -> "100.00".contentEquals(((TextView) app.find(R.id.LmtPriceEditor)).getText())));
        typeInto(app, R.id.LmtPriceEditor, "110");
        tap(app, R.id.oe_preview_button);
        assertTrue("no preview of the change", app.follow(10000, () -> tap(app, "Submit buy")));
        assertTrue("not modified", app.follow(20000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && "BUY 3 ACME LMT 110.00".contentEquals(((TextView) app.find(R.id.order_description)).getText())));
        assertTrue(tap(app, R.id.done));

        // again from the list: the ticket on the order, its size and Cancel order; confirmed, the stand-in cancels it
        assertTrue("no list", app.follow(10000, () -> app.top() instanceof ImpactTransactionHistoryActivity));
        assertTrue(app.follow(5000, () -> tapIn(R.id.live_orders_list, "Buy 3 ACME")));
        assertTrue("no ticket on the order", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && "3".contentEquals(((TextView) app.find(R.id.TextViewQTYValue)).getText())));
        assertTrue(app.follow(10000, () -> tap(app, "Cancel order")));
        assertTrue("no confirmation", app.follow(5000, () -> tap(app, "Yes")));
        assertTrue("not cancelled in the list", app.follow(20000, () -> app.top() instanceof ImpactTransactionHistoryActivity
                && firstRowShows("Buy 3 ACME", "Cancelled")));

        // a buy that fills, from the position's contract details: the post-trade screen's View trades opens the
        // trades list; the trade's row opens its details with the stand-in's answer (account, exchange, ids)
        app.top().onBackPressed();
        assertTrue("no main screen", app.follow(10000, () -> app.top() instanceof RootContainerActivity));
        long[] retap = {0};
        assertTrue("no contract details", app.follow(30000, () -> {
            if (app.top() instanceof ContractDetailsActivity3) return true;
            if (System.currentTimeMillis() > retap[0]) {
                retap[0] = System.currentTimeMillis() + 5000;
                tap(app, "ACME");
            }
            return false;
        }));
        // first a working sell (the Orders tab's sort below), then the buy
        assertTrue("no Sell", app.follow(20000, () -> tap(app, R.id.btn_sell)));
        assertTrue("no ticket", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && "Day".contentEquals(((TextView) app.find(R.id.SpinnerTIF)).getText())));
        typeInto(app, R.id.QtyEditor, "4");
        typeInto(app, R.id.LmtPriceEditor, "150");
        tap(app, R.id.oe_preview_button);
        assertTrue("no preview", app.follow(10000, () -> tap(app, "Submit sell")));
        assertTrue("no Done", app.follow(20000, () -> app.top() instanceof ImpactPostTradeExperienceActivity && tap(app, R.id.done)));
        assertTrue("no Buy", app.follow(20000, () -> app.top() instanceof ContractDetailsActivity3 && tap(app, R.id.btn_buy)));
        assertTrue("no ticket", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && "Day".contentEquals(((TextView) app.find(R.id.SpinnerTIF)).getText())));
        typeInto(app, R.id.QtyEditor, "5");
        typeInto(app, R.id.LmtPriceEditor, "130");
        tap(app, R.id.oe_preview_button);
        assertTrue("no preview", app.follow(10000, () -> tap(app, "Submit buy")));
        assertTrue("no View trades", app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && tap(app, R.id.transaction_history)));
        assertTrue("no trades list", app.follow(10000, () -> app.top() instanceof ImpactTransactionHistoryActivity));
        assertTrue(tapIn(R.id.tabs, "Trades"));
        assertTrue("no filled trade row", app.follow(20000, () -> {
            View row = StandInLogin.withText(app.find(R.id.trades_list), "Buy 5 ACME");
            while (row != null && row.findViewById(R.id.status) == null) row = (View) row.getParent();
            return row != null && row.getGlobalVisibleRect(new Rect()) && row.getHeight() > 0
                    && "Filled".contentEquals(((TextView) row.findViewById(R.id.status)).getText())
                    && readable((TextView) row.findViewById(R.id.status));
        }));
        // the pages reach down to the screen's bottom
        Rect page = new Rect(), screen = new Rect();
        app.find(R.id.view_pager).getGlobalVisibleRect(page);
        app.find(R.id.fragment_holder).getGlobalVisibleRect(screen);
        assertTrue("the page ends at " + page.bottom + " of " + screen.bottom, page.bottom == screen.bottom);
        assertTrue(tapIn(R.id.trades_list, "Buy 5 ACME"));
        assertTrue("no trade details", app.follow(20000, () -> app.top() instanceof ImpactTradeDetailsActivity
                && StandInLogin.withText(app.find(R.id.trade_list), "U200001") != null
                && StandInLogin.withText(app.find(R.id.trade_list), "NASDAQ") != null));
        // a stock's header (OrderTableRows.bindInstrumentLabels): the side, the quantity, the account and the symbol;
        // below it the average price; the Name row the company
        assertTrue("header: " + ((TextView) app.find(R.id.description)).getText(),
                "Bought 5 U200001 ACME".contentEquals(((TextView) app.find(R.id.description)).getText()));
        assertTrue("avg price: " + ((TextView) app.find(R.id.description_2)).getText(),
                ((TextView) app.find(R.id.description_2)).getText().toString().matches("Avg price \\d+\\.\\d\\d"));
        assertTrue("no name", StandInLogin.withText(app.find(R.id.trade_list), "Acme Corporation") != null);

        // the trades page shows no filter (ImpactTradesFragment: no local search); the portfolio's Orders page has
        // one: its icon opens the field, and the typed text keeps only the orders whose symbol starts with it
        app.top().onBackPressed();
        assertTrue(app.follow(10000, () -> app.top() instanceof ImpactTransactionHistoryActivity));
        assertFalse("a filter on the trades page", app.find(R.id.etFilter).isShown() || app.find(R.id.ivFilter).isShown());
        assertTrue("no main screen", backToMain(app));
        assertTrue(app.follow(5000, () -> tapIn(R.id.tabs, "Orders")));
        // the filled buy's row: the order (side, size, type, price), its time, its filled quantity at its average price
        assertTrue("no filled order's quantity", app.follow(10000, () -> {
            ListView list = (ListView) app.find(R.id.live_orders_list);
            for (int k = 0; list != null && k < list.getChildCount(); k++) {
                TextView filled = list.getChildAt(k).findViewById(R.id.text_filled_last_price);
                if (filled != null && filled.getText().toString().matches("Filled 5 @ avg price \\d+\\.\\d\\d")
                        && "BUY 5 ACME LMT 130.00".contentEquals(rowText(k, R.id.text_description))
                        && rowText(k, R.id.text_time).toString().matches("\\d+:\\d\\d.*|\\w{3} \\d\\d")) return true;
            }
            return false;
        }));
        assertTrue("no filter icon", app.follow(10000, () -> app.find(R.id.ivFilter).isShown()
                && app.find(R.id.ivFilter).getHeight() > 0 && ((android.widget.ImageView) app.find(R.id.ivFilter)).getDrawable() != null));
        StandInLogin.tap(app.find(R.id.ivFilter));
        typeInto(app, R.id.etFilter, "GLBX");
        assertTrue("ACME kept by GLBX", app.follow(5000, () -> StandInLogin.withText(app.find(R.id.live_orders_list), "ACME") == null));
        typeInto(app, R.id.etFilter, "acm");
        assertTrue("ACME not found by acm", app.follow(5000, () -> StandInLogin.withText(app.find(R.id.live_orders_list), "ACME") != null));
        // most recent first (the filled buy), then the sort pill's Sells first: the list takes it at once
        assertTrue("not most recent first", app.follow(5000, () -> "BUY 5 ACME LMT 130.00".contentEquals(rowText(0, R.id.text_description))));
        assertTrue(tap(app, R.id.sortPill));
        assertTrue("no sort sheet", app.follow(5000, () -> tap(app, "Sells first")));
        assertTrue("not sorted", app.follow(5000, () -> "SELL 4 ACME LMT 150.00".contentEquals(rowText(0, R.id.text_description))));
    }

    /** The text of the view of the id in the portfolio Orders list's row k. */
    private CharSequence rowText(int k, int id) {
        return ((TextView) ((ListView) app.find(R.id.live_orders_list)).getChildAt(k).findViewById(id)).getText();
    }
}
