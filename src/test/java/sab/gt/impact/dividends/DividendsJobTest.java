package sab.gt.impact.dividends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.activity.portfolio.PortfolioFragment;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.compat.AndroidResources;
import app.portfolio.view.PortfolioRow;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import sab.gt.impact.contractdetails3.ContractDetailsActivity3;

/**
 * Dividends (job 42) as a person reaches them: log in (alice), tap the ACME row of the portfolio, and on its
 * contract details tap the market data section's dividend history button: the dividend screen is titled with the
 * contract and lists the stand-in's dividends of it (its "ca" reply).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class DividendsJobTest {
    private StandInLogin app;
    private PortfolioFragment portfolio;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The ACME row of the portfolio page's table. */
    private PortfolioRow acmeRow() {
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof PortfolioFragment && ((PortfolioFragment) page).adapter() != null) {
                    portfolio = (PortfolioFragment) page;
                    for (Object row : portfolio.adapter().getDisplayRows()) {
                        if ("ACME".equals(((PortfolioRow) row).getPosition().getSymbol())) return (PortfolioRow) row;
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void dividendHistoryButtonShowsTheContractsDividends() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);
        assertTrue("no ACME row", app.follow(20000, () -> acmeRow() != null));
        // the row's tap (as ContractDetailsJobTest: the looper runs without its clock until the screen starts)
        portfolio.adapter().onRowClick(portfolio.adapter().getRows().indexOf(acmeRow()));
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Shadows.shadowOf(app.top()).peekNextStartedActivity() == null) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no contract details", app.follow(10000, () -> app.top() instanceof ContractDetailsActivity3
                && app.find(R.id.dividend_history) != null));

        app.find(R.id.dividend_history).performClick();
        assertTrue("no dividends screen", app.follow(10000, () -> app.top() instanceof DividendsActivity));
        assertEquals(AndroidResources.getFormattedString(R.string.DIVIDEND_HISTORY_TITLE, "ACME"), ((TextView) app.find(R.id.title)).getText().toString());
        assertTrue("no dividends shown", app.follow(15000, () -> app.find(R.id.dividend_list).getVisibility() == View.VISIBLE
                && !((BaseFixedColumnTableRowAdapter) ((RecyclerView) app.find(R.id.dividend_list)).getAdapter()).getRows().isEmpty()));
    }
}
