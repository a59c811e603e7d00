package sab.gt.impact.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.portfolio.PortfolioContainerActivity;
import app.activity.portfolio.PortfolioContainerFragment;
import app.activity.portfolio.PortfolioFragment;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPageSwitcher;
import app.activity.portfolio.UnrealizedPnlColumn;
import app.portfolio.columns.TextColumn;
import app.portfolio.view.PortfolioRow;
import app.shared.ui.table.Column;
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
 * Portfolio positions from the app's start: log in (alice, whose first account holds ACME and a short
 * INIT at the stand-in), tap the bottom bar's Portfolio, and the positions of the stand-in's portfolio reply reach the
 * portfolio's rows and the rows of its page's table; a tap on a row's last price shows today's P&L, a second the
 * total P&L; the ACME row's contract details show the position's values.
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

        assertTrue("no Portfolio tab", app.follow(10000, () -> sab.gt.impact.orders.ImpactOrderJobTest.tap(app, "Portfolio")));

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

        // the ACME row's last price cell toggles (a tap) to today's P&L, a second tap to the total P&L
        android.view.View row = StandInLogin.withText(app.find(sab.gt.app.R.id.portfolio_list), "ACME");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (android.view.View) row.getParent();
        java.util.ArrayList<android.view.View> cells = new java.util.ArrayList<>();
        row.findViewsWithText(cells, "iq.c.cell", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        android.view.View cell = cells.get(0);
        android.widget.TextView shown = cell.findViewById(sab.gt.app.R.id.text1);
        // a person sees it: the cell lies inside its row (FixedColumnRowLayout rows), its text has a line and the
        // cell text colour, not the cell background's
        android.graphics.Rect seen = new android.graphics.Rect();
        assertTrue("the last price is not on screen", shown.getGlobalVisibleRect(seen) && shown.getHeight() > 0);
        assertNotEquals(app.top().getColor(sab.gt.app.R.color.cellBackground), shown.getCurrentTextColor());
        // the row is as tall as its two-line cells (value over quantity, last over change): the lines a cell leaves
        // empty (the symbol cell's exchange and position, the value cells' unused first line) take no height
        assertEquals(2 * shown.getHeight(), row.getHeight());
        // the symbol is on the row's first line, beside the last price
        android.graphics.Rect symbol = new android.graphics.Rect();
        StandInLogin.withText(row, "ACME").getGlobalVisibleRect(symbol);
        assertEquals("the symbol is not on the row's first line", seen.top, symbol.top);
        cell.performClick();
        assertTrue("no today's P&L: " + shown.getText(), app.follow(3000, () -> shown.getText().toString().equals(acme(portfolio).getDailyPnl())));
        cell.performClick();
        assertTrue("no total P&L: " + shown.getText(), app.follow(3000, () -> shown.getText().toString().equals(acme(portfolio).getUnrealizedPnl())));

        // the ACME row opens its contract details, whose position section shows the holding's values (10 bought at 120)
        sab.gt.impact.contractdetails3.ContractDetailsJobTest.openAcmeDetails(app, main);
        assertTrue("no position values", app.follow(10000, () -> "1200.00".equals(text(sab.gt.app.R.id.cst_bas))));
        assertEquals("Long 10.00", text(sab.gt.app.R.id.position_label));
        double value = Double.parseDouble(text(sab.gt.app.R.id.mkt_val));
        assertEquals(value - 1200, Double.parseDouble(text(sab.gt.app.R.id.unrl_pnl)), 0.005);
        assertEquals((value - 1200) / 12, Double.parseDouble(text(sab.gt.app.R.id.pnl_perc).replace("%", "")), 0.0001); // total return
        assertTrue(text(sab.gt.app.R.id.daily_pnl).matches("-?\\d+\\.\\d\\d"));
        // and the values are named in plain words
        assertEquals("Unrealized P&L", text(sab.gt.app.R.id.unrealized_pnl_label));
        assertEquals("Cost basis", text(sab.gt.app.R.id.cost_basis_label));
    }

    /** The unrealized P&L column's cell of alice's ACME position shows the position's unrealized P&L. */
    @Test
    public void unrealizedPnlCellShowsThePositionsPnl() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(shared.app.BaseClient.getPortfolioType());
        assertTrue("no positions", app.follow(15000, () -> acme(portfolio) != null && acme(portfolio).getUnrealizedPnl() != null));
        Column column = UnrealizedPnlColumn.createPnlColumn();
        android.widget.TextView cellView = new android.widget.TextView(main);
        cellView.setId(column.getDefaultActionId());
        TextColumn.CellHolder cell = (TextColumn.CellHolder) column.createCell(cellView);
        assertEquals(acme(portfolio).getUnrealizedPnl(), cell.textFor(acme(portfolio)));
    }

    /** The portfolio container's config menu (PortfolioContainerActivity, as its starters open it) builds on each page. */
    @Test
    public void containerConfigMenuBuildsOnEveryPage() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        main.startActivity(new android.content.Intent(main, PortfolioContainerActivity.class));
        assertTrue("no portfolio container", app.follow(15000, () -> app.top() instanceof PortfolioContainerActivity
                && ((PortfolioContainerActivity) app.top()).fragment() != null
                && ((PortfolioContainerActivity) app.top()).fragment().pager() != null));
        PortfolioContainerFragment container = ((PortfolioContainerActivity) app.top()).fragment();
        // the last page first: the positions page is the one selected (and kept as the selected tab) at the end
        for (int page = container.pageAdapter().getItemCount() - 1; page >= 0; page--) {
            container.pager().setCurrentItem(page, false);
            app.follow(1000, () -> false);
            assertTrue("page " + page, container.configItemsList().stream().anyMatch(item -> "ManageTabs".equals(item.id())));
        }
    }

    private static Position acme(ZalbeVio portfolio) {
        for (Object o : portfolio.getStoragePositions()) {
            if ("ACME".equals(((PortfolioItem) o).getMerged().getSymbol())) return ((PortfolioItem) o).getMerged();
        }
        return null;
    }

    /** The text of the position section's view (its container's: the bottom sheet has a frame of the same id). */
    private String text(int id) {
        android.view.View section = app.find(sab.gt.app.R.id.position_container);
        android.view.View v = section == null ? null : section.findViewById(id);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : null;
    }
}
