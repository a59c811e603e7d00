package orders;

import static sab.gt.app.launch.StandInLogin.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.Account;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.flags.BitMask;
import com.google.android.material.tabs.TabLayout;
import control.Control;
import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import orders.list.OrderList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import rentenex.MessageCallback;
import rentenex.MessageResult;
import rentenex.TradeRecord;
import sab.gt.app.R;
import sab.gt.app.launch.StandInLogin;

/**
 * Orders, logged in on the in-process stand-in, through the app's Control as the order screens
 * call it: the order rules and preview, a limit order placed, seen in the orders list, modified and cancelled;
 * a market order filled and its trade in the trades stream; the orders screen, opened from the main screen's
 * drawer, showing the working order, whose row opens its ticket, and the fill on its Trades tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OrderFlowTest {

    private StandInLogin app;

    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("no " + what, done.getAsBoolean());
    }

    /** The app's start and the login of demo on the in-process stand-in, through the login screen (StandInLogin). */
    private Control logIn() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        return Control.getInstance();
    }

    @After
    public void logOut() {
        if (app != null) app.close();
    }

    public static class Submit implements OrderEventListener {
        public final AtomicReference<OrderSubmitMessage> reply = new AtomicReference<>();
        @Override public void onResult(String errorText, OrderFailResponse r) { }
        @Override public void onEnd() { }
        @Override public void onOrder(OrderSubmitMessage m) { reply.set(m); }
        @Override public void onOrderStatus(OrderRecord record) { }
    }

    /** A 10-share limit buy of ACME as the ticket builds it (OrderEntryDataHolder.buildOrder). */
    public static Order limitBuy(Account account, double price) {
        return Order.create(account.getAccountCode(), "100001@NASDAQ", 10.0, null, null, null, OrderTypeToken.LIMIT, 'B',
                price, Double.MAX_VALUE, "L" + System.nanoTime(), null, "DAY", Boolean.FALSE, null, null, Boolean.FALSE, false);
    }

    @Test
    public void rulesPreviewThenPlaceModifyCancelAnOrderInTheOrdersList() throws Exception {
        Control control = logIn();
        Account account = control.getCurrentAccount();

        AtomicReference<OrderRulesResponse> rules = new AtomicReference<>();
        control.sendOrderOnce(new OrderRulesParams("100001@NASDAQ", 'B', null, null), new OrderRulesCallback() {
            @Override public void onRulesReceived(OrderRulesResponse response) { rules.set(response); }
            @Override public void onError(String error) { }
        });
        await("order rules", () -> rules.get() != null);
        assertNotNull(rules.get().getOrderTypes(false).findByType(OrderTypeToken.LIMIT));

        // the preview of the order (as requestCostReportPreview sends it): its summary
        OrderPreviewRequest preview = new OrderPreviewRequest();
        limitBuy(account, 50.0).serialize(preview);
        AtomicReference<OrderPreviewRequest.OrderPreviewResponse> previewed = new AtomicReference<>();
        control.sendMessage(preview, new PreviewCallbackAdapter(new PreviewCallback() {
            @Override public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse response) { previewed.set(response); }
            @Override public void onSuccess(String s, OrderFailResponse response) { }
            @Override public void onFailure(String s) { }
        }));
        await("order preview", () -> previewed.get() != null);
        assertTrue(previewed.get().isSuccessful());
        assertNotNull(previewed.get().getOrderSummary());

        OrderList list = new OrderList();
        list.load(account, null, null, null, -1, new OrdersListener2() {
            @Override public void onError(String errorText) { }
            @Override public void onOrders(List ordersList, boolean snapshot) { }
        }, 0, null, null, false, null);

        // far below the market: it rests
        Submit placed = new Submit();
        control.sendOrderRequest(limitBuy(account, 50.0), placed);
        await("submit reply", () -> placed.reply.get() != null);
        Long orderId = placed.reply.get().getOrderId();
        assertNotNull(orderId);
        await("the working order in the list", () -> list.getModel().getOrdersById().get(orderId) != null
                && "Submitted".equals(list.getModel().getOrdersById().get(orderId).getOrderStatus()));

        Order modify = limitBuy(account, 55.0);
        modify.setCreatedAt(orderId);
        Submit modified = new Submit();
        control.sendOrderRequest(modify, modified);
        await("modify reply", () -> modified.reply.get() != null);
        assertEquals(orderId, modified.reply.get().getOrderId());
        await("the new price in the list", () -> Double.valueOf(55.0).equals(list.getModel().getOrdersById().get(orderId).getPrice()));

        AtomicReference<OrderError> cancelled = new AtomicReference<>();
        control.sendOrderRequestWithCallback(OrderError.create(null, orderId, null, null), new OrdersListener() {
            @Override public void onResponse(OrderError e) { cancelled.set(e); }
            @Override public void onError(String error) { }
        });
        await("cancel reply", () -> cancelled.get() != null);
        assertNull(cancelled.get().getFailureList());
        await("cancelled in the list", () -> "Cancelled".equals(list.getModel().getOrdersById().get(orderId).getOrderStatus()));
        list.unsubscribe();
    }

    @Test
    public void marketOrderFillsAndItsTradeComesInTheTrades() throws Exception {
        Control control = logIn();
        Account account = control.getCurrentAccount();
        List<TradeRecord> trades = new CopyOnWriteArrayList<>();
        control.sendIcRequest(null, BitMask.EMPTY, 0, account.getAccountId(), null, 0, new MessageCallback() {
            @Override public void onMessage(MessageResult result) { trades.addAll(result.getFields()); }
            @Override public void onFail(String error) { }
        });
        Order market = Order.create(account.getAccountCode(), "100001@NASDAQ", 5.0, null, null, null, OrderTypeToken.MARKET,
                'B', Double.MAX_VALUE, Double.MAX_VALUE, "M1", null, "DAY", Boolean.FALSE, null, null, Boolean.FALSE, false);
        Submit placed = new Submit();
        control.sendOrderRequest(market, placed);
        await("submit reply", () -> placed.reply.get() != null);
        String orderId = String.valueOf(placed.reply.get().getOrderId());
        await("the fill in the trades", () -> trades.stream().anyMatch(t -> orderId.equals(t.getOrderId())));
        TradeRecord fill = trades.stream().filter(t -> orderId.equals(t.getOrderId())).findFirst().get();
        assertEquals("ACME", fill.getSymbol());
        assertEquals("B", fill.getSide());
        assertEquals("5", fill.getQuantity());
    }

    @Test
    public void ordersScreenFromTheDrawerShowsTheWorkingOrder() throws Exception {
        Control control = logIn();
        Submit placed = new Submit();
        control.sendOrderRequest(limitBuy(control.getCurrentAccount(), 50.0), placed);
        await("submit reply", () -> placed.reply.get() != null);
        Submit filled = new Submit();
        control.sendOrderRequest(Order.create(control.getCurrentAccount().getAccountCode(), "100001@NASDAQ", 5.0, null, null, null,
                OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE, "M1", null, "DAY", Boolean.FALSE, null, null, Boolean.FALSE, false), filled);
        await("market order reply", () -> filled.reply.get() != null);

        // the main screen's drawer item opens the orders / trades screen (this build's: the transaction history)
        StandInLogin.tap(withText(app.top().getWindow().getDecorView(), "Transaction history"));
        // the working order's row (the most recent order comes first: the market order when placed a second later)
        assertTrue("no order row on the orders page", app.follow(20000, () -> workingRow() >= 0));
        // the row: side and size, and the order's exchange after its type (BaseUIUtil.getOrderText)
        View row = ((ListView) app.find(R.id.live_orders_list)).getChildAt(workingRow());
        assertTrue(((TextView) row.findViewById(R.id.description_2)).getText().toString().contains("NASDAQ"));

        // the Trades tab lists the market order's fill with its time (ImpactTradeRow reads it from COMMISSION)
        TabLayout tabs = (TabLayout) app.find(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith("Trades")) tabs.getTabAt(i).select();
        }
        List<String> tradeTexts = new ArrayList<>();
        assertTrue("no fill on the trades page", app.follow(20000, () -> {
            View trades = app.find(R.id.trades_list);
            tradeTexts.clear();
            if (trades != null && trades.isShown()) texts(trades, tradeTexts);
            return tradeTexts.stream().anyMatch(t -> t.matches("\\d\\d:\\d\\d:\\d\\d"));
        }));
        tabs.getTabAt(0).select();
        assertTrue(app.follow(10000, () -> app.find(R.id.live_orders_list).isShown() && workingRow() >= 0));

        // tapping the working order's row opens its ticket (modify / cancel), through the launcher's RW switch
        ListView list = (ListView) app.find(R.id.live_orders_list);
        int at = workingRow();
        list.performItemClick(list.getChildAt(at), at, list.getItemIdAtPosition(at));
        assertTrue("no order ticket", app.follow(20000, () -> app.top().getClass().getSimpleName().endsWith("OrderEditActivity")));
        assertEquals(placed.reply.get().getOrderId(), app.top().getIntent().getExtras().get("sab.gt.act.order.orderId"));
    }

    /** The position of the working limit buy's row ("Buy 10 ...") on the orders page, or -1. */
    private int workingRow() {
        ListView list = (ListView) app.find(R.id.live_orders_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.description_1);
            if (text != null && text.getText().toString().startsWith("Buy 10")) return i;
        }
        return -1;
    }

    /** The texts shown under v. */
    static void texts(View v, List<String> into) {
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

}
