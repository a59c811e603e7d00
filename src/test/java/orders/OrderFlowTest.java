package orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.Account;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import app.client.TwsPlatform;
import app.flags.BitMask;
import com.google.android.material.tabs.TabLayout;
import com.connection.connect.ConnectionParams;
import control.Control;
import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;
import control.DisconnectParams;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import login.UserCredentials;
import orders.list.OrderList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import rentenex.MessageCallback;
import rentenex.MessageResult;
import rentenex.TradeRecord;
import sab.gt.activity.jaltavio.OrdersTradesActivity;
import sab.gt.activity.launcher.LauncherActivity;
import sab.gt.app.R;
import sab.gt.impact.splash.ImpactSplashActivity;
import shared.app.BaseClient;
import shared.app.WorkerThreadManager;
import standin.StandInServer;

/**
 * Jobs 26-28 logged in on the in-process stand-in, through the app's Control as the order screens
 * call it: the order rules and preview, a limit order placed, seen in the orders list, modified and cancelled;
 * a market order filled and its trade in the trades stream; the orders / trades screen showing both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OrderFlowTest {

    private StandInServer server;

    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("no " + what, done.getAsBoolean());
    }

    /**
     * The app's start (launcher, splash: the platform init), then the login of demo on the
     * in-process stand-in as the app's Client starts it (Control.login, then the connection).
     */
    private Control logIn() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // a device has an Android id (the app's local key seed); Robolectric's has none
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ImpactSplashActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        await("platform", TwsPlatform::isInitialized);
        server = new StandInServer();
        server.start(0);
        Control control = Control.getInstance();
        control.login(new UserCredentials("demo", "demo123"), System.currentTimeMillis(), false, false, null, false, false,
                WorkerThreadManager.getWorker(), BitMask.EMPTY, false, 0, null, false);
        control.enqueueConnect(new ConnectionParams("standin", "127.0.0.1", server.getPort(), false, false));
        await("login", control::isLoggedIn);
        return control;
    }

    /** The session lives in the process past the test: logged out and reset (as StandInLogin.close), then the stand-in stops. */
    @After
    public void logOut() {
        if (server != null) {
            Control.getInstance().logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
            BaseClient.getInstance().cleanup();
            BaseClient.getConnectLogic().beginAuth();
            server.stop();
        }
    }

    static class Submit implements OrderEventListener {
        final AtomicReference<OrderSubmitMessage> reply = new AtomicReference<>();
        @Override public void onResult(String errorText, OrderFailResponse r) { }
        @Override public void onEnd() { }
        @Override public void onOrder(OrderSubmitMessage m) { reply.set(m); }
        @Override public void onOrderStatus(OrderRecord record) { }
    }

    /** A 10-share limit buy of ACME as the ticket builds it (OrderEntryDataHolder.buildOrder). */
    static Order limitBuy(Account account, double price) {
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
    public void ordersAndTradesScreenShowTheOrderAndTheFill() throws Exception {
        Control control = logIn();
        Account account = control.getCurrentAccount();
        Submit placed = new Submit();
        control.sendOrderRequest(limitBuy(account, 50.0), placed);
        Submit filled = new Submit();
        control.sendOrderRequest(Order.create(account.getAccountCode(), "100002@NYSE", 3.0, null, null, null,
                OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE, "M2", null, "DAY", Boolean.FALSE, null, null,
                Boolean.FALSE, false), filled);
        await("submit replies", () -> placed.reply.get() != null && filled.reply.get() != null);
        Activity screen = Robolectric.buildActivity(OrdersTradesActivity.class).setup().get();
        await("an order row on the orders page", () -> {
            ListView list = screen.findViewById(R.id.live_orders_list);
            return list != null && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.view_status) != null;
        });
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        await("the fill on the trades page", () -> {
            ListView trades = screen.findViewById(R.id.trades_list);
            return trades != null && trades.getAdapter() != null && trades.getAdapter().getCount() > 0;
        });
    }
}
