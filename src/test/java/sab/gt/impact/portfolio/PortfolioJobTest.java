package sab.gt.impact.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioFragment;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.portfolio.view.PortfolioRow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import fix.tag.FieldTags;
import control.Control;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import portfolio.Position;
import sab.gt.app.launch.StandInLogin;
import zalbevio.PortfolioItem;
import zalbevio.ZalbeVio;

/**
 * Portfolio positions (job 38) from the app's start: log in (alice, whose first account holds ACME and a short
 * INIT at the stand-in), open the portfolio page from the main screen the way the app does (its page switcher,
 * as the homepage does when it is not allowed), and the positions of the stand-in's portfolio reply reach the
 * portfolio's rows and the rows of its page's table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PortfolioJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    /** The portfolio's positions as "SYMBOL size". */
    public static List<String> symbols(ZalbeVio portfolio) {
        List<String> out = new ArrayList<>();
        if (portfolio.storage != null) {
            for (Object o : portfolio.getStoragePositions()) {
                Position p = ((PortfolioItem) o).getMerged();
                out.add(p.getSymbol() + " " + FieldTags.POSITION.read(p));
            }
        }
        return out;
    }

    /** The rows of the portfolio page's table (the screen's adapter). */
    private List<String> tableRows() {
        List<String> out = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments()) {
            for (Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof PortfolioFragment && ((PortfolioFragment) page).adapter() != null) {
                    for (Object row : ((PortfolioFragment) page).adapter().getDisplayRows()) {
                        Position p = ((PortfolioRow) row).getPosition();
                        out.add(p.getSymbol() + " " + FieldTags.POSITION.read(p));
                    }
                }
            }
        }
        return out;
    }

    @Test
    public void positionsOfTheAccountReachThePortfolio() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");

        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);

        assertTrue("no portfolio page", app.follow(15000, () ->
                ((BaseSingleFragmentActivity<?>) app.top()).fragment() instanceof ImpactPortfolioContainerFragment));
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(shared.app.BaseClient.getPortfolioType());
        assertTrue("no positions: " + symbols(portfolio), app.follow(15000, () -> symbols(portfolio).size() == 2));
        assertEquals(List.of("ACME 10.00", "INIT -20.00"), symbols(portfolio));
        assertEquals("U200001", portfolio.getAccount().getAccountId());
        assertTrue("no table rows: " + tableRows(), app.follow(5000, () -> tableRows().size() == 2));
        assertEquals(List.of("ACME 10.00", "INIT -20.00"), tableRows());
        // what the rows' cells show: the quantity (ValueQuantityColumn) and the last price with today's and total
        // P&L (ImpactPortfolioTripleColumn)
        for (Object o : portfolio.getStoragePositions()) {
            Position p = ((PortfolioItem) o).getMerged();
            assertEquals(p.getSymbol(), "ACME".equals(p.getSymbol()) ? "10" : "-20", p.getQuantity());
            assertTrue(p.getSymbol() + " has no price or P&L", p.getLastPrice() != null && p.getDailyPnl() != null && p.getUnrealizedPnl() != null);
        }
    }
}
