package trading.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import app.activity.base.BaseActivity;
import app.activity.contractdetails2.OrderActions;
import app.contract.state.ContractSelectedParcelable;
import app.contract2.ContractDescriptor;
import app.watchlist.QuotePersistentItem;
import control.Control;
import control.SecurityEventType;
import orders.OrderFlowTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Job 29, exit strategy: opened for a working order as the post-trade screen's "Exit strategy" action opens it
 * (OrderActions.showExitStrategyTool), the screen shows the chart and the profit taker / stop loss panels and
 * loads the order's rules and its secondary (exit) rules from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ExitStrategyJobTest {

    private StandInLogin app;

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    @Test
    public void exitStrategyOfAWorkingOrderShowsItsChartAndPanels() throws Exception {
        app = new StandInLogin();
        Activity main = app.mainScreen("demo", "demo123");
        OrderFlowTest.Submit placed = new OrderFlowTest.Submit();
        Control.getInstance().sendOrderRequest(OrderFlowTest.limitBuy(Control.getInstance().getCurrentAccount(), 42.5), placed);
        OrderFlowTest.await("submit reply", () -> placed.reply.get() != null);

        ContractSelectedParcelable contract = new ContractSelectedParcelable(new QuotePersistentItem.QuotePersistentItemBuilder(
                new ContractDescriptor("100001@NASDAQ")).build());
        OrderActions.showExitStrategyTool(main, ((BaseActivity) main).createSubscriptionKey(), contract,
                placed.reply.get().getOrderId(), SecurityEventType.fromCode('B'));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitStrategyActivity.class.getName(), intent.getComponent().getClassName());
        ExitStrategyActivity exit = Robolectric.buildActivity(ExitStrategyActivity.class, intent).setup().get();

        OrderFlowTest.await("the order's and the exit rules", () -> exit.getSubscription().hasBothRules());
        assertNotNull(StandInLogin.withText(exit.findViewById(R.id.profit_taker), "Profit taker"));
        assertNotNull(StandInLogin.withText(exit.findViewById(R.id.stop_loss), "Stop loss"));
        assertTrue(((android.view.ViewGroup) exit.findViewById(R.id.chart_content)).getChildCount() > 0);
        assertTrue(((TextView) exit.findViewById(R.id.symbol)).getText().toString().startsWith("ACME"));
    }
}
