package trading.activity.orders;

import static org.junit.Assert.assertTrue;
import static sab.gt.impact.orders.ImpactOrderJobTest.placeWorkingBuy;
import static sab.gt.impact.orders.ImpactOrderJobTest.tap;

import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * The order submitted from the ticket (contract details' Buy, a limit under the ask that stays working)
 * opens the post-trade screen, which follows its status from the stand-in; its Cancel order cancels it there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class PostTradeJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    @Test
    public void submittedOrderOpensThePostTradeScreen() throws Exception {
        app = new StandInLogin();
        placeWorkingBuy(app);

        // the working order on the post-trade screen: its description and status, modify and cancel offered
        TextView status = (TextView) app.find(R.id.order_status_description);
        assertTrue("BUY 3 ACME LMT 100.00".contentEquals(((TextView) app.find(R.id.order_description)).getText()));
        assertTrue(app.find(R.id.modify_order).isShown() && app.find(R.id.cancel_order).isShown());

        // Cancel order, confirmed: the stand-in cancels it and the screen follows
        assertTrue(tap(app, "Cancel order"));
        assertTrue("no confirmation", app.follow(5000, () -> app.dialogTexts().contains(app.top().getString(R.string.E0))));
        assertTrue(tap(app, app.top().getString(R.string.C2)));
        assertTrue("not cancelled", app.follow(20000, () -> status.getText().toString().contains("Cancelled")));
        assertTrue(!app.find(R.id.cancel_order).isShown() && !app.find(R.id.modify_order).isShown());
    }
}
