package sab.gt.activity.melneno.restapiwebapp.taxlot;

import static org.junit.Assert.assertTrue;

import android.view.View;
import app.contract2.ContractSearchJobTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.activity.calendar.CalendarFlowTest;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The tax optimiser from the app's start: alice holds ACME in her tax-lots account; on ACME's contract details
 * the position section offers "Tax lots" (feature TAX_LOTS, the record's TAX_LOTS_AVAILABLE), which opens the tax
 * optimiser web app on the page the stand-in's web apps file names for "taxopt", signed in, for her account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class TaxOptimizerJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void taxLotsOfAPositionOpenTheTaxOptimiser() throws Exception {
        app = new StandInLogin();
        app.mainScreen("alice", "wonderland");
        ContractSearchJobTest.openDetails(app, ContractSearchJobTest.search(app, "ACM"));

        String taxLots = app.top().getString(R.string.TAX_LOTS);
        assertTrue("no tax lots button", app.follow(15000, () -> StandInLogin.withText(app.top().getWindow().getDecorView(), taxLots) != null));
        StandInLogin.withText(app.top().getWindow().getDecorView(), taxLots).performClick();

        String page = "http://127.0.0.1:" + app.server.getHttpPort() + "/webapps/taxopt";
        assertTrue("tax optimiser not loaded: " + app.top(), app.follow(15000, () -> {
            String url = app.top() instanceof TaxOptimizerWebAppActivity
                    ? CalendarFlowTest.loadedUrl(app.top().getWindow().getDecorView()) : null;
            return url != null && url.startsWith(page) && url.contains("session=") && url.contains("acctId=U200001")
                    && url.contains("conid=100001"); // the lots' contract (TaxOptimizerUrlLogic.getConid)
        }));
    }
}
