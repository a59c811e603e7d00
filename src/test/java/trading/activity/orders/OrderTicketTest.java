package trading.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import java.util.List;
import orders.list.OrderList;
import orders.OrdersListener2;
import app.shared.activity.orders.DropDownItem;
import app.shared.activity.orders.DropDownOrderEntry;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderEntryDataHolder;
import app.shared.activity.orders.OrderTypeDropDown;
import app.shared.activity.orders.RegularTifEntry;
import orders.OrderRecord2;
import fix.tag.FieldTags;
import sab.gt.app.R;
import app.client.TwsPlatform;
import app.contract.state.ContractSelectedParcelable;
import app.flags.BitMask;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.watchlist.QuotePersistentItem;
import com.connection.connect.ConnectionParams;
import control.Control;
import control.DisconnectParams;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import login.UserCredentials;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import sab.gt.activity.launcher.LauncherActivity;
import sab.gt.impact.splash.ImpactSplashActivity;
import shared.app.BaseClient;
import standin.StandInServer;
import shared.app.WorkerThreadManager;
import app.contract2.ContractDescriptor;

/** Job 26 through the screen: the order ticket for a contract, a quantity and a limit price typed, submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OrderTicketTest {

    private StandInServer server;

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("no " + what, done.getAsBoolean());
    }

    private Control logIn() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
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

    @After
    public void logOut() {
        if (server != null) {
            Control.getInstance().logoutAndDisconnect(new DisconnectParams().setSendLogoutMsg(true));
            BaseClient.getInstance().cleanup();
            BaseClient.getConnectLogic().beginAuth();
            server.stop();
        }
    }

    @Test
    public void limitBuyTypedInTheTicketIsPlacedAndListed() throws Exception {
        Control control = logIn();
        control.getRecord("100001@NASDAQ"); // the contract's record, live as contract details leave it
        OrderList list = new OrderList();
        list.load(control.getCurrentAccount(), null, null, null, -1, new OrdersListener2() {
            @Override public void onError(String errorText) { }
            @Override public void onOrders(List ordersList, boolean snapshot) { }
        }, 0, null, null, false, null);

        // the ticket as contract details opens it: a buy of ACME
        Intent intent = BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null,
                new ContractSelectedParcelable(new QuotePersistentItem.QuotePersistentItemBuilder(
                        new ContractDescriptor("100001@NASDAQ")).build()), 'B', null, null, null);
        OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        OrderEntryDataHolder holder = ((OrderEditFragment) ticket.fragment().getFragment()).dataHolder();
        await("the rules in the ticket", () -> holder.getRulesResponse() != null);

        // order type and time in force picked from the rules' lists, quantity and limit price typed
        pick(holder, OrderTypeDropDown.class, "LIMIT");
        pick(holder, RegularTifEntry.class, "DAY");
        type(ticket.findViewById(R.id.quantityInputField), "10");
        ticket.findViewById(R.id.priceLabel).performClick(); // the price row opens its editor (the wheel)
        shadowOf(Looper.getMainLooper()).idle();
        type(ticket.findViewById(R.id.pricePlus), "42.5");
        ticket.findViewById(R.id.oe_transmit_button).performClick();

        await("the order in the orders list", () -> list.getModel().getOrdersById().values().stream().anyMatch(
                o -> Double.valueOf(42.5).equals(o.getPrice()) && "Submitted".equals(o.getOrderStatus())));
        OrderRecord2 order = list.getModel().getOrdersById().values().stream()
                .filter(o -> Double.valueOf(42.5).equals(o.getPrice())).findFirst().get();
        assertEquals("LIMIT", order.getOrderType());
        assertEquals("DAY", order.getTimeInForce());
        // the stand-in's description of the order it took: side and typed quantity
        assertEquals("BUY 10 ACME LMT 42.50", FieldTags.ORDER_DESCRIPTION.getString(order.message));
        list.unsubscribe();
    }

    /** A drop-down item picked as the drop-down's list does (the item whose text starts with the given one). */
    static void pick(OrderEntryDataHolder holder, Class<?> type, String item) {
        for (OrderEntryBase entry : holder) {
            if (type.isInstance(entry)) {
                DropDownItem dropDown = ((DropDownOrderEntry) entry).getDropDownController();
                for (int i = 0; i < dropDown.getAdapter().getCount(); i++) {
                    if (String.valueOf(dropDown.getAdapter().getItem(i)).replaceFirst("^OrderType\\[", "").startsWith(item + (type == RegularTifEntry.class ? ";" : ","))) {
                        dropDown.onItemSelected(i);
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + item + " in the ticket");
    }

    /** Text typed into a ticket field, committed as the field does when the focus leaves it. */
    static void type(EditText field, String text) {
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
