package sab.gt.activity.closeallpositions;

import sab.gt.impact.portfolio.PortfolioJobTest;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import app.activity.base.BaseActivity;
import app.activity.portfolio.PortfolioPageNames;
import app.activity.portfolio.PortfolioPageSwitcher;
import control.Control;
import fix.tag.FieldTags;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import portfolio.Position;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;
import zalbevio.PortfolioItem;
import zalbevio.ZalbeVio;

/**
 * Closing all positions: alice (ACME 10, INIT -20 at the stand-in) opens "close positions". This build offers no entry to it (the
 * Impact portfolio's config sheet has no items: ImpactPortfolioContainerFragment.java:66 and ImpactPortfolioFragment.java:118
 * return empty lists, so its More sheet offers only Report problem; PortfolioConfigActions belongs to
 * PortfolioContainerFragment, NavMenuBuilder's CLOSE_POSITIONS_EXPANDED item and the account page's config
 * (AccountActivity) to the other build): it is started as their starters do (CloseAllPositionsActivity.startActivity). She
 * confirms, answers the server's close-all prompt once, and the screen closes while the positions are closed by
 * orders and the portfolio follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class CloseAllPositionsJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    @Test
    public void closeAllClosesThePositions() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("alice", "wonderland");
        ((PortfolioPageSwitcher) main).switchToPortfolioPage(PortfolioPageNames.POSITIONS, true);
        ZalbeVio portfolio = Control.getInstance().getPortfolioByType(shared.app.BaseClient.getPortfolioType());
        assertTrue("no positions", app.follow(15000, () -> PortfolioJobTest.symbols(portfolio).size() == 2));

        CloseAllPositionsActivity.startActivity((BaseActivity) app.top());
        assertTrue("no close-all screen", app.follow(10000, () -> app.top() instanceof CloseAllPositionsActivity));
        Activity screen = app.top();
        View confirm = app.find(R.id.cap_confirm);
        assertTrue("no confirm", confirm != null && confirm.isShown());
        confirm.performClick();

        // the server's prompt lists the closing orders; its "Close positions" answer closes them
        assertTrue("no prompt: " + app.dialogTexts(), app.follow(10000, () -> app.dialogTexts().contains("Close positions")));
        assertTrue(app.dialogTexts().contains("SELL 10.00 ACME, BUY 20.00 INIT"));
        StandInLogin.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close positions").performClick();

        assertTrue("screen still open", app.follow(10000, screen::isFinishing));
        // the close runs once: no second close request, so no second prompt ("No positions in U200001")
        app.follow(3000, () -> false);
        assertTrue("prompted again: " + app.dialogTexts(), !app.dialogTexts().contains("Close positions"));
        // the fills' portfolio update no longer lists the closed positions
        assertTrue("positions: " + PortfolioJobTest.symbols(portfolio), app.follow(15000, () ->
                portfolio.storage != null && PortfolioJobTest.symbols(portfolio).isEmpty()));
    }
}
