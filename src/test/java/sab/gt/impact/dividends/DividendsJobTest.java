package sab.gt.impact.dividends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.compat.AndroidResources;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsJobTest;

/**
 * Dividends as a person reaches them: log in (alice), tap the ACME row of the portfolio, and on its
 * contract details tap the market data section's dividend history button: the dividend screen is titled with the
 * contract and lists the stand-in's dividends of it (its "ca" reply).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DividendsJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void dividendHistoryButtonShowsTheContractsDividends() throws Exception {
        app = new StandInLogin();
        ContractDetailsJobTest.openAcmeDetails(app, app.mainScreen("alice", "wonderland"));
        assertTrue("no dividend history button", app.follow(10000, () -> app.find(R.id.dividend_history) != null));

        app.find(R.id.dividend_history).performClick();
        assertTrue("no dividends screen", app.follow(10000, () -> app.top() instanceof DividendsActivity));
        assertEquals(AndroidResources.getFormattedString(R.string.DIVIDEND_HISTORY_TITLE, "ACME"), ((TextView) app.find(R.id.title)).getText().toString());
        assertTrue("no dividends shown", app.follow(15000, () -> app.find(R.id.dividend_list).getVisibility() == View.VISIBLE
                && !((BaseFixedColumnTableRowAdapter) ((RecyclerView) app.find(R.id.dividend_list)).getAdapter()).getRows().isEmpty()));
        // what a person sees: the header's column names and a row per dividend with its amount
        assertTrue("no dividend rows on screen", app.follow(5000, () -> StandInLogin.withText(app.find(R.id.dividend_list), "0.45 USD") != null
                && StandInLogin.withText(app.find(R.id.dividend_list), "0.45 USD").isShown()));
        assertTrue(StandInLogin.withText(app.find(R.id.dividend_list), AndroidResources.getString(R.string.AMOUNT)) != null);
    }
}
