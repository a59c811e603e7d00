package sab.gt.impact.account.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import control.Control;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.portfolio.PortfolioJobTest;
import shared.app.BaseClient;
import zalbevio.ZalbeVio;

/**
 * Account details from the main screen: the drawer's account summary shows the account's value; its Account row opens the account screen, whose header shows the account
 * and whose sections (balances, margin, summary) come from the stand-in's answer to the "n" request; the
 * account switch: the header opens the account chooser, and the second account picked there becomes the current
 * one, its details asked for and shown, and back on the main screen the portfolio and the drawer's summary are that account's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class AccountDetailsJobTest {
    private StandInLogin app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    /** The value shown beside the row name on the account screen, or null without such a row. */
    private String rowValue(String name) {
        View label = StandInLogin.withText(app.top().getWindow().getDecorView(), name);
        return label == null ? null : ((TextView) ((View) label.getParent()).findViewById(R.id.dataRowValue)).getText().toString();
    }

    /** The value the drawer's account summary row of the account shows, or "". */
    private static String summaryOf(Activity main, String account) {
        View title = StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), account);
        return title == null ? "" : ((TextView) ((View) title.getParent()).findViewById(R.id.details)).getText().toString();
    }

    @Test
    public void accountRowShowsTheBalancesAndTheChooserSwitchesAccount() throws Exception {
        app = new StandInLogin();
        BaseActivity<?> main = (BaseActivity<?>) app.mainScreen("alice", "wonderland");
        // the drawer's account summary: the account's net liquidation value (market data of "-37@ACCOUNT")
        // (looked up again each time: a changed row is bound into a new holder)
        assertTrue("no account value", app.follow(10000, () -> summaryOf(main, "U200001").matches("2\\d{5}\\.\\d\\d USD")));
        View row = StandInLogin.withText(main.findViewById(R.id.nav_menu_recycler_view), main.getString(R.string.IMPACT_ACCOUNT_TITLE));
        assertNotNull("no Account row in the drawer", row);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        assertTrue("no account screen", app.follow(10000, () -> app.top() instanceof AccountDetailsActivity));
        assertEquals("the title bar names the screen", "Account", ((TextView) ((BaseActivity<?>) app.top()).getTwsToolbar().getTitleView()).getText().toString());
        assertEquals("U200001", ((TextView) app.find(R.id.accountTextPrimary)).getText().toString());
        assertTrue("no balances", app.follow(10000, () -> rowValue("Net liquidation value") != null));
        assertTrue(rowValue("Total cash"), rowValue("Total cash").contains("249300.00"));
        // a green/red value (the summary's unrealized P&L) is drawn in a colour a person sees
        assertTrue("no unrealized P&L", app.follow(10000, () -> rowValue("Unrealized P&L") != null && !rowValue("Unrealized P&L").isEmpty()));
        TextView pnl = (TextView) ((View) StandInLogin.withText(app.top().getWindow().getDecorView(), "Unrealized P&L").getParent()).findViewById(R.id.dataRowValue);
        assertNotEquals(0, android.graphics.Color.alpha(pnl.getCurrentTextColor()));
        for (android.text.style.ForegroundColorSpan span : new android.text.SpannedString(pnl.getText()).getSpans(0, pnl.length(), android.text.style.ForegroundColorSpan.class)) {
            assertNotEquals("the value is drawn in no colour", 0, android.graphics.Color.alpha(span.getForegroundColor()));
        }

        app.find(R.id.accountInfoContainer).performClick();
        assertTrue("no account chooser", app.follow(5000, () -> app.dialogTexts().contains("U200002")));
        Dialog chooser = ShadowDialog.getLatestDialog();
        View second = StandInLogin.withText(chooser.getWindow().getDecorView(), "U200002");
        while (!second.isClickable()) second = (View) second.getParent();
        second.performClick();
        assertTrue("the account did not switch", app.follow(10000,
                () -> "U200002".equals(Control.getInstance().getCurrentAccount().getAccountId())
                        && "U200002".equals(((TextView) app.find(R.id.accountTextPrimary)).getText().toString())));

        // back on the main screen, the portfolio is the second account's (it holds nothing; the first holds ACME, INIT)
        Activity details = app.top();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            details.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(BaseClient.getPortfolioType());
        assertTrue("the portfolio is not the second account's: " + PortfolioJobTest.symbols(portfolio), app.follow(10000,
                () -> details.isFinishing() && portfolio.storage != null && "U200002".equals(portfolio.getAccount().getAccountId())
                        && PortfolioJobTest.symbols(portfolio).isEmpty()));
        // and the drawer's account summary is the second account's
        // (it holds nothing: its value is its cash, no more the first's value with its positions)
        assertTrue("the summary is not the second account's: " + summaryOf(main, "U200002"), app.follow(10000,
                () -> summaryOf(main, "U200002").equals("250000.00 USD")));
    }
}
