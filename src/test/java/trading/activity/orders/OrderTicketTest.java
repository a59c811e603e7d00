package trading.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import app.wheel.OrderWheelEditorDialog;
import org.robolectric.shadows.ShadowDialog;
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
import app.contract.state.ContractSelectedParcelable;
import app.shared.activity.orders.BaseOrderEditFragment;
import app.watchlist.QuotePersistentItem;
import control.Control;
import org.junit.After;
import sab.gt.app.launch.StandInLogin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import app.contract2.ContractDescriptor;
import orders.OrderFlowTest;

/** An order placed through the screen: the order ticket for a contract, a quantity typed, a limit price set on the price wheel, submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class OrderTicketTest {

    private StandInLogin app;

    /** The app's start and the login of demo on the stand-in, as a person logs in (StandInLogin). */
    private Control logIn() throws Exception {
        app = new StandInLogin();
        app.mainScreen("demo", "demo123");
        return Control.getInstance();
    }

    @After
    public void logOut() {
        if (app != null) {
            app.close();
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
        OrderEditActivity ticket = buyTicket();
        OrderEditFragment fragment = (OrderEditFragment) ticket.fragment().getFragment();
        OrderEntryDataHolder holder = fragment.dataHolder();
        assertTrue("the quantity field is hidden", ticket.findViewById(R.id.quantityInputField).isShown());

        // order type and time in force picked from the rules' lists, quantity and limit price typed
        pick(holder, OrderTypeDropDown.class, "LIMIT");
        pick(holder, RegularTifEntry.class, "DAY");
        type(ticket.findViewById(R.id.quantityInputField), "10");
        // the limit price through the price row's wheel editor: typed into it and confirmed
        ticket.findViewById(R.id.priceLabel).performClick();
        OrderFlowTest.await("the price wheel", () -> ShadowDialog.getLatestDialog() instanceof OrderWheelEditorDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog wheel = ShadowDialog.getLatestDialog();
        ((EditText) wheel.findViewById(R.id.inputField)).setText("42.5");
        wheel.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42.50", ((TextView) ticket.findViewById(R.id.priceValue)).getText().toString());
        ticket.findViewById(R.id.oe_transmit_button).performClick();

        OrderFlowTest.await("the order in the orders list", () -> list.getModel().getOrdersById().values().stream().anyMatch(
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

    /** The ticket as contract details opens it, a buy of ACME, with its rules from the server. */
    static OrderEditActivity buyTicket() throws Exception {
        Intent intent = BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null,
                new ContractSelectedParcelable(new QuotePersistentItem.QuotePersistentItemBuilder(
                        new ContractDescriptor("100001@NASDAQ")).build()), 'B', null, null, null);
        OrderEditActivity ticket = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().get();
        OrderEditFragment fragment = (OrderEditFragment) ticket.fragment().getFragment();
        OrderFlowTest.await("the rules in the ticket", () -> fragment.dataHolder() != null && fragment.dataHolder().getRulesResponse() != null);
        return ticket;
    }

    /** Text typed into a ticket field, committed as the field does when the focus leaves it. */
    static void type(EditText field, String text) {
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
