package sab.gt.impact.orders;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import java.util.Arrays;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;
import sab.gt.impact.orders.posttrade.ImpactPostTradeExperienceActivity;

/**
 * The order ticket from the app's start: log in (alice holds ACME), Portfolio, the ACME row, contract
 * details' Buy; the Impact ticket shows its rows with the stand-in's rules (time in force, account, quantity, price);
 * a zero quantity gets the ticket's message on Preview; a limit buy of 5 at 130 opens the preview sheet with the order
 * and the stand-in's preview; Submit sends it, it fills and the post-trade screen shows it filled. Then a sell: the
 * held position's Sell opens the sell ticket; its Close position at a price of 0 gets the stand-in's refusal on the
 * preview, then at a limit of 100 previews and fills the same way. Last a
 * market buy: the type field's sheet offers Market, the price row goes, and the order fills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ImpactOrderJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The window a person sees: the dialog on top, else the top screen. */
    private static View screen(StandInLogin app) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : app.top().getWindow().getDecorView();
    }

    private boolean tap(String text) {
        return tap(app, text);
    }

    /** Taps the view showing the text, or the clickable view holding it; false if none. */
    public static boolean tap(StandInLogin app, String text) {
        return tap(screen(app), text);
    }

    /** Taps the first shown view with the text under the root that is clickable or inside a clickable view. */
    private static boolean tap(View root, String text) {
        View v = shownWithText(root, text);
        if (v != null) v.performClick();
        return v != null;
    }

    private static View shownWithText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View c = v;
            while (c != null && !c.hasOnClickListeners()) c = c.getParent() instanceof View ? (View) c.getParent() : null;
            return c;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = shownWithText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private boolean tap(int id) {
        return tap(app, id);
    }

    public static boolean tap(StandInLogin app, int id) {
        View v = screen(app).findViewById(id) != null ? screen(app).findViewById(id) : app.find(id);
        if (v != null && v.isShown()) v.performClick();
        return v != null && v.isShown();
    }

    /** From the start to ACME's ticket as a person goes: log in as alice, Portfolio, the ACME row, contract details' Buy. */
    public static void openBuyTicket(StandInLogin app) throws Exception {
        app.mainScreen("alice", "wonderland");
        openBuyTicketFromMain(app);
    }

    /** From alice's main screen to ACME's ticket: Portfolio, the ACME row, contract details' Buy. */
    public static void openBuyTicketFromMain(StandInLogin app) throws Exception {
        assertTrue("no Portfolio tab", app.follow(10000, () -> tap(app.find(R.id.bottomNavigation), "Portfolio")));
        // a busy machine may take the tap before the row is bound: the row is tapped again then, as a person does
        assertTrue("no contract details", app.tapUntil(60000, () -> shownWithText(screen(app), "ACME"),
                () -> app.top() instanceof ContractDetailsActivity3));
        assertTrue("no Buy", app.follow(20000, () -> tap(app, R.id.btn_buy)));
        assertTrue("no ticket", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity));
        // the ticket's rows from the stand-in's rules and the user's account: time in force, account, quantity, price
        assertTrue("no rules on the ticket", app.follow(20000, () ->
                "Day".contentEquals(((TextView) app.find(R.id.SpinnerTIF)).getText())
                        && "U200001".contentEquals(((TextView) app.find(R.id.SpinnerAccount)).getText())));
    }

    @Test
    public void buyFromContractDetailsOpensTheTicketWithItsRows() throws Exception {
        app = new StandInLogin();
        openBuyTicket(app);
        assertTrue(app.find(R.id.QtyEditor).isShown() && app.find(R.id.LmtPriceEditor).isShown());
        // a limit order of a stock: no amount (crypto only) and no stop price row
        assertTrue(!app.find(R.id.LinearLayoutAmountHolder).isShown() && !app.find(R.id.LinearLayoutStopHolder).isShown());

        // a zero quantity: Preview gets the ticket's own message
        ((EditText) app.find(R.id.QtyEditor)).setText("0");
        tap(R.id.oe_preview_button);
        assertTrue("no message for a zero quantity", app.follow(5000, () -> app.dialogTexts().contains("Value required")));
        assertTrue(tap("OK"));

        // a limit buy of 5 at 130: the type row says Limit; Preview opens the preview sheet
        assertTrue("Limit".contentEquals(((TextView) app.find(R.id.SpinnerOType)).getText()));
        typeInto(R.id.QtyEditor, "5");
        typeInto(R.id.LmtPriceEditor, "130");
        // the order type's line reads beside its icon (it had no width: one letter a line, the price panel far below)
        TextView decor = (TextView) app.find(R.id.impact_oe_order_type_decor_text);
        assertTrue("decoration: " + decor.getText(), app.follow(5000, () -> decor.getWidth() > 0
                && "Buy ACME at your limit price or better.".contentEquals(decor.getText())));
        tap(R.id.oe_preview_button);
        // the preview sheet shows the order the ticket built: its header, account, type, limit price, time in force,
        // and the stand-in's preview of it (amount and total with commission)
        assertTrue("no preview", app.follow(10000, () -> app.dialogTexts().containsAll(Arrays.asList("Buy 5 ACME", "U200001", "Limit", "130.00", "Day", "650.00", "651.00"))));

        // Submit: the order reaches the stand-in and fills (a limit through the ask); the post-trade screen follows it
        assertTrue(app.follow(5000, () -> tap("Submit buy")));
        assertTrue("no filled buy on the post-trade screen", app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && "BUY 5 ACME LMT 130.00".contentEquals(((TextView) app.find(R.id.order_description)).getText())
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Filled")));
        assertTrue(app.find(R.id.transaction_history).isShown() && !app.find(R.id.modify_order).isShown());
        assertTrue(tap("Done"));

        // a sell: contract details' Sell on the held position opens the sell ticket (no reasons sheet)
        assertTrue("no contract details", app.follow(20000, () -> app.top() instanceof ContractDetailsActivity3));
        assertTrue("no Sell", app.follow(20000, () -> tap(R.id.btn_sell)));
        assertTrue("no sell ticket from Sell", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && ((TextView) app.find(R.id.RowLabel)).getText().toString().startsWith("Sell at")));
        app.top().onBackPressed();
        // the position's Close position sells the 15 held at a limit under the bid; it fills
        assertTrue("no contract details", app.follow(20000, () -> app.top() instanceof ContractDetailsActivity3));
        // a person's tap comes later than the 500 ms in which the screen drops a second start of the ticket
        // (DebouncedIntentManager), as ContractSearchJobTest.search waits
        app.follow(600, () -> false);
        assertTrue("no Close position", app.follow(20000, () -> tap("Close position")));
        // the ticket's rows from the stand-in's rules first (they set the price), then the price typed
        assertTrue("no sell ticket", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && "Day".contentEquals(((TextView) app.find(R.id.SpinnerTIF)).getText())
                && "U200001".contentEquals(((TextView) app.find(R.id.SpinnerAccount)).getText())));
        // a price the stand-in refuses: the preview shows its reason; back on the ticket, a limit of 100 previews
        typeInto(R.id.LmtPriceEditor, "0");
        tap(R.id.oe_preview_button);
        assertTrue("no refusal " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains("Limit price required")));
        ShadowDialog.getLatestDialog().onBackPressed(); // the back key on the preview sheet
        typeInto(R.id.LmtPriceEditor, "100");
        tap(R.id.oe_preview_button);
        boolean sellPreview = app.follow(10000, () -> app.dialogTexts().containsAll(Arrays.asList("U200001", "100.00", "1500.00")));
        assertTrue("no sell preview " + app.dialogTexts(), sellPreview);
        assertTrue(app.follow(5000, () -> tap("Submit sell")));
        assertTrue("no filled sell", app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && "SELL 15 ACME LMT 100.00".contentEquals(((TextView) app.find(R.id.order_description)).getText())
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Filled")));
        assertTrue(tap("Done"));

        // a market buy: the type field opens the editor sheet, Market is chosen there and the price row goes;
        // the order fills at the stand-in
        assertTrue("no contract details", app.follow(20000, () -> app.top() instanceof ContractDetailsActivity3));
        app.follow(600, () -> false);
        assertTrue("no Buy", app.follow(20000, () -> tap(R.id.btn_buy)));
        assertTrue("no ticket", app.follow(20000, () -> app.top() instanceof ImpactOrderEditActivity
                && "Day".contentEquals(((TextView) app.find(R.id.SpinnerTIF)).getText())));
        assertTrue(tap(R.id.SpinnerOType));
        assertTrue("no order types", app.follow(5000, () -> tap("Market")));
        assertTrue("not a market order", app.follow(5000, () -> "Market".contentEquals(((TextView) app.find(R.id.SpinnerOType)).getText())
                && !app.find(R.id.LinearLayoutLimitHolder).isShown()));
        assertTrue(tap("Done"));
        typeInto(R.id.QtyEditor, "2");
        tap(R.id.oe_preview_button);
        assertTrue("no market preview " + app.dialogTexts(), app.follow(10000, () -> tap("Submit buy")));
        assertTrue("no filled market buy", app.follow(40000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && "BUY 2 ACME MKT".contentEquals(((TextView) app.find(R.id.order_description)).getText())
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Filled")));
    }

    /**
     * From the start, a limit buy of 3 ACME at 100 (under the ask: it stays working) from contract details' ticket,
     * previewed and submitted: the post-trade screen shows it Submitted.
     */
    public static void placeWorkingBuy(StandInLogin app) throws Exception {
        openBuyTicket(app);
        typeInto(app, R.id.QtyEditor, "3");
        typeInto(app, R.id.LmtPriceEditor, "100");
        tap(app, R.id.oe_preview_button);
        assertTrue("no preview", app.follow(10000, () -> tap(app, "Submit buy")));
        assertTrue("no working order on the post-trade screen", app.follow(20000, () -> app.top() instanceof ImpactPostTradeExperienceActivity
                && ((TextView) app.find(R.id.order_status_description)).getText().toString().contains("Submitted")));
    }

    private void typeInto(int id, String text) {
        typeInto(app, id, text);
    }

    /** Types into a field as a person does: the tap focuses it first (the ticket parses typing only in a focused field). */
    public static void typeInto(StandInLogin app, int id, String text) {
        EditText field = (EditText) app.find(id);
        field.requestFocus();
        field.setText(text);
        app.follow(300, () -> false);
    }
}
