package app.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.shared.activity.base.BaseSubscription;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;

/**
 * The NLV / P&L ribbon's data from the app's start: log in, subscribe the ribbon's presenter (as
 * PortfolioRibbonFragment does); it asks PortfolioTotalsManager for the totals ("PT" portfolio request with the
 * ribbon's flags) and builds its static elements from the account partition's settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PortfolioRibbonJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void ribbonShowsTheAccountTotals() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");

        AccountRibbonPresenter ribbon = new AccountRibbonPresenter(new BaseSubscription.SubscriptionKey("ribbon"));
        ribbon.subscribe();

        String nlv = PortfolioRibbonData.NET_LIQUIDATION.getId();
        assertTrue("no net liquidation in the ribbon", app.follow(10000, () -> {
            RibbonElement e = ribbon.getViewState().getValue().getStaticPortraitElementMap().get(nlv);
            return e != null && !e.getValue().isEmpty();
        }));
        Map<String, RibbonElement> shown = ribbon.getViewState().getValue().getStaticPortraitElementMap();
        assertEquals("100000.00", shown.get(nlv).getValue());
        assertEquals("0.00", shown.get(PortfolioRibbonData.DAILY_PNL.getId()).getValue());
        ribbon.unsubscribe();
    }
}
