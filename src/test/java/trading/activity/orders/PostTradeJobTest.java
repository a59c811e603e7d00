package trading.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import app.shared.chart.ChartTraderLinePriceType;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderTypeDropDown;
import app.shared.activity.orders.RegularTifEntry;
import control.Control;
import orders.OrderError;
import orders.OrderFlowTest;
import orders.OrdersListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/** Job 30: an order transmitted from the ticket opens the post-trade screen for it. */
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
        app.mainScreen("demo", "demo123");
        Control.getInstance().getRecord("100001@NASDAQ");
        OrderEditActivity ticket = OrderTicketTest.buyTicket();
        OrderEditFragment fragment = (OrderEditFragment) ticket.fragment().getFragment();
        OrderEntryDataHolder holder = fragment.dataHolder();
        OrderTicketTest.pick(holder, OrderTypeDropDown.class, "LIMIT");
        OrderTicketTest.pick(holder, RegularTifEntry.class, "DAY");
        OrderTicketTest.type(ticket.findViewById(R.id.quantityInputField), "10");
        fragment.setPrice(ChartTraderLinePriceType.limit, 42.5);
        ticket.findViewById(R.id.oe_transmit_button).performClick();

        // the ticket hands the placed order and its contract on to the post-trade screen
        OrderFlowTest.await("the post-trade screen started", () -> shadowOf(ticket).peekNextStartedActivity() != null);
        Intent next = shadowOf(ticket).getNextStartedActivity();
        assertEquals(PostTradeExperienceActivity.class.getName(), next.getComponent().getClassName());
        PostTradeExperienceActivity screen = Robolectric.buildActivity(PostTradeExperienceActivity.class, next).setup().get();
        // it follows the order's status from the server: the order's description and its status
        TextView description = screen.findViewById(R.id.order_description);
        TextView status = screen.findViewById(R.id.order_status_description);
        OrderFlowTest.await("the order's status on the post-trade screen", () -> status.getText().toString().contains("Submitted"));
        assertEquals("BUY 10 ACME LMT 42.50", description.getText().toString());
        assertTrue(screen.findViewById(R.id.modify_order_button).isShown());

        // the order cancelled at the server: the screen follows it (the cancelled status and its icon)
        Control.getInstance().sendOrderRequestWithCallback(OrderError.create(null, next.getLongExtra("sab.gt.act.order.orderId", 0), null, null), new OrdersListener() {
            @Override public void onResponse(OrderError e) { }
            @Override public void onError(String error) { }
        });
        OrderFlowTest.await("the cancelled order on the post-trade screen", () -> status.getText().toString().contains("Cancelled"));
        assertTrue(screen.findViewById(R.id.order_status_cancelled_image).isShown());
    }
}
