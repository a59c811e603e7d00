package sab.gt.activity.alrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.navmenu.NavMenuController;
import app.impact.search.ImpactQueryContractActivity;
import app.contract2.ContractSearchJobTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.orders.TransactionHistoryJobTest;
import sab.gt.impact.transactionhistory.ImpactTransactionHistoryActivity;

/**
 * Book trader: no entry in this build (the drawer's BOOK_TRADER_EXPANDED item of NavMenuBuilder only), so it
 * starts as that item does (NavMenuController.openAlraFen: the contract search redirecting to the book trader); ACME
 * picked there opens the book trader on ACME with its price ladder (the search checks that the contract's market data
 * has a book first: QueryContractSubscription.awaitRecordThen). A tap on an ask's or a bid's cell opens the ladder's
 * order entry at that row's price (alice has two accounts: its account chooser shows) with its size field; a size of 0
 * is refused (the entry keeps 100), the confirmation's Cancel lets the button send again, and the typed size goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class BookTraderJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void searchedContractOpensItsLadder() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        new NavMenuController((AppCompatActivity) main, false) { @Override public void refresh() { } }.openAlraFen();
        assertTrue("no search screen", app.follow(10000, () -> app.top() instanceof ImpactQueryContractActivity));
        EditText editor = (EditText) app.find(R.id.EditTextContractSelect);
        editor.setText("ACME");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue("no result row", app.follow(10000, () -> row() != null));
        app.follow(600, () -> false); // a person reads the result before tapping it
        // as contract details from a search: the search waits for the record (main looper clock), then starts it
        ContractSearchJobTest.tapResult(app, row());
        assertTrue("no book trader: " + app.top(), app.follow(20000, () -> app.top() instanceof AlraFenActivity));
        // the ladder (the server's "y" answer): prices down the middle a tick apart, the asks' sizes on the sell side
        // above the bids' sizes on the buy side
        ViewGroup table = (ViewGroup) app.find(R.id.alraFenTable);
        assertTrue("no ladder", app.follow(10000, () -> table.getChildCount() > 10
                && !text(table.getChildAt(table.getChildCount() - 1), R.id.alraFenPrice).isEmpty()));
        int lastAsk = -1, firstBid = -1;
        for (int k = 0; k < table.getChildCount(); k++) {
            View row = table.getChildAt(k);
            if (k > 0) {
                double step = Double.parseDouble(text(table.getChildAt(k - 1), R.id.alraFenPrice)) - Double.parseDouble(text(row, R.id.alraFenPrice));
                assertEquals("row " + k, 0.01, step, 0.001);
            }
            if (!text(row, R.id.alraFenSell).isEmpty()) lastAsk = k;
            if (!text(row, R.id.alraFenBuy).isEmpty() && firstBid < 0) firstBid = k;
        }
        assertTrue("asks to row " + lastAsk + ", bids from row " + firstBid, lastAsk >= 0 && firstBid > lastAsk);

        // an ask's cell opens the ladder's order entry to sell at that row's price; back to the ladder
        String askPrice = text(table.getChildAt(lastAsk), R.id.alraFenPrice);
        openEntry(table.getChildAt(lastAsk).findViewById(R.id.alraFenSell), "Sell limit", askPrice);
        app.top().onBackPressed();
        assertTrue("not back on the ladder", app.follow(10000, () -> app.top() instanceof AlraFenActivity));

        // a bid's cell: the order entry to buy at its price; a typed 0 is refused (terms accepted, the confirmation
        // says 100 of ACME@NASDAQ, the exchange picked in the search; Cancel), then 3 (its limit order, confirmed, goes to the stand-in); the entry goes back to the
        // ladder, and the transaction history lists the order
        View bidRow = ((ViewGroup) app.find(R.id.alraFenTable)).getChildAt(firstBid);
        String bidPrice = text(bidRow, R.id.alraFenPrice);
        openEntry(bidRow.findViewById(R.id.alraFenBuy), "Buy limit", bidPrice);
        assertEquals("ACME NASDAQ", ((TextView) app.find(R.id.descriptionS)).getText().toString());
        assertTrue("no size field", app.find(R.id.quantityEditor).getHeight() > 0);
        StandInLogin.type(StandInLogin.field(app.find(R.id.quantityEditor)), "0");
        StandInLogin.tap(app.find(R.id.button_trade_limit));
        assertTrue("no terms", app.follow(5000, () -> app.dialogTexts().contains("Accept")));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Accept"));
        confirm("Buy 100.0 ACME@NASDAQ", bidPrice, "Cancel");
        StandInLogin.type(StandInLogin.field(app.find(R.id.quantityEditor)), "3");
        StandInLogin.tap(app.find(R.id.button_trade_limit));
        confirm("Buy 3.0 ACME@NASDAQ", bidPrice, "Buy");
        assertTrue("not back on the ladder", app.follow(20000, () -> app.top() instanceof AlraFenActivity));
        assertTrue("no main screen", TransactionHistoryJobTest.backToMain(app));
        TransactionHistoryJobTest.openTransactionHistory(app);
        assertTrue("the order is not listed", app.follow(20000, () -> app.top() instanceof ImpactTransactionHistoryActivity
                && StandInLogin.withText(app.find(R.id.live_orders_list), "Buy 3 ACME") != null));
    }

    /** The confirmation shows the order at the price; the button taps, and a person reads the screen before the next tap. */
    private void confirm(String order, String price, String button) {
        assertTrue("no confirmation: " + app.dialogTexts(), app.follow(5000, () -> app.dialogTexts().stream()
                .anyMatch(t -> t.startsWith(order) && t.endsWith(" " + price))));
        StandInLogin.tap(StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
        app.follow(600, () -> false);
    }

    /** Taps the ladder's cell: its order entry opens with the side's limit button and the ladder's price in the middle. */
    private void openEntry(View cell, String limitButton, String price) {
        app.follow(600, () -> false); // a person's next tap
        StandInLogin.tap(cell);
        assertTrue("no order entry: " + app.top(), app.follow(20000, () -> app.top() instanceof AlraFenOrderEntryActivity
                && app.find(R.id.button_trade_limit) != null && app.find(R.id.priceLadderContent) != null));
        assertEquals("U200001", ((TextView) app.find(R.id.ACCOUNT_NAME)).getText().toString());
        assertEquals(limitButton, ((TextView) app.find(R.id.button_trade_limit)).getText().toString());
        ViewGroup prices = (ViewGroup) app.find(R.id.priceLadderContent);
        assertEquals(price, text(prices.getChildAt(prices.getChildCount() / 2), R.id.priceLadderRowText));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row() {
        RecyclerView results = (RecyclerView) app.find(R.id.type_ahead_result_list);
        for (int k = 0; results != null && k < results.getChildCount(); k++) {
            if (results.getChildAt(k).findViewById(R.id.SYMBOL) != null) return results.getChildAt(k);
        }
        return null;
    }
}
