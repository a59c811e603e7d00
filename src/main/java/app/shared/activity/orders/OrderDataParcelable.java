package app.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import account.Account;
import account.AllocationDataHolder;
import orders.Order;
import orders.OrderDisplayModel;

/**
 * The values of an order ticket as text, to carry an order between screens (saved state,
 * transmit, duplicate, OCA children, the chat bot). Each value is kept under its own key; the
 * fluent setters return this, so a ticket fills one in a chain.
 */
public class OrderDataParcelable implements Parcelable {

    /** What the data is made for. */
    public enum ParcelableContext {
        /** The order to send. */
        TRANSMIT,
        /** The ticket state to restore later. */
        SAVE_STATE
    }

    private static final String ACCOUNT = "account";
    private static final String SIDE = "side";
    private static final String LIMIT_PRICE = "limitPrice";
    private static final String STOP_PRICE = "stopPrice";
    private static final String ORDER_TYPE = "orderType";
    private static final String OUTSIDE_RTH = "outsideRth";
    private static final String QUANTITY = "quantity";
    private static final String CASH_SIZE = "cashSize";
    private static final String CASH_QUANTITY = "cashQuantity";
    private static final String TIF = "tif";
    private static final String TIF_VALUE = "tifValue";
    private static final String LIMIT = "limit";
    private static final String REFERENCE = "reference";
    private static final String NOTE = "note";
    private static final String STOP_VALUE = "stopValue";
    private static final String ORDER_ID = "orderId";
    private static final String FILL_QUANTITY = "fillQuantity";
    private static final String AMOUNT_MODE = "amountMode";
    private static final String ALLOWED = "allowed";
    private static final String PM_ALGO = "pmAlgo";
    private static final String SMART = "smart";
    private static final String DISPLAY_SIZE = "displaySize";
    private static final String TRAILING_AMOUNT = "trailingAmount";
    private static final String TRAILING_UNIT = "trailingUnit";
    private static final String TRAILING_TYPE = "trailingType";
    private static final String ROA = "roa";
    private static final String ROP = "rop";
    private static final String ALLOCATION_ID = "allocationId";
    private static final String ALLOCATION_METHOD = "allocationMethod";
    private static final String ALLOCATION_PERCENT = "allocationPercent";
    private static final String ATTACH_STATUS = "attachStatus";
    private static final String PEG_BEST_STATUS = "pegBestStatus";
    private static final String CONIDEX = "conidex";
    private static final String TARGET_CONIDEX = "targetConidex";
    private static final String DISPLAY_NAME = "displayName";
    private static final String FORCE_SUFFIX = "forceSuffix";

    private final Map<String, String> m_values = new LinkedHashMap<>();

    public OrderDataParcelable() {
    }

    protected OrderDataParcelable(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            m_values.put(key, in.readString());
        }
    }

    /** The data of an existing order, for a ticket that edits or copies it. */
    public static OrderDataParcelable fromOrder(Order order) {
        OrderDataParcelable data = new OrderDataParcelable();
        if (order == null) {
            return data;
        }
        data.put(ACCOUNT, order.getAccountId());
        data.put(SIDE, text(order.getSide()));
        data.put(ORDER_TYPE, order.getOrderType());
        data.put(LIMIT_PRICE, text(order.getLimitPrice()));
        data.put(STOP_PRICE, text(order.getStopPrice()));
        data.put(ORDER_ID, order.getOrderId());
        return data;
    }

    /** The data of an order as the order screens show it, for a duplicate or opposite order. */
    public static OrderDataParcelable fromDisplayModel(OrderDisplayModel order) {
        OrderDataParcelable data = new OrderDataParcelable();
        if (order == null) {
            return data;
        }
        data.put(ACCOUNT, text(order.getAccountId()));
        data.put(SIDE, text(order.getSide()));
        data.put(ORDER_TYPE, order.getOrderTypeKey());
        data.put(LIMIT_PRICE, text(order.getLimitPrice()));
        data.put(STOP_PRICE, text(order.getStopValue()));
        data.put(QUANTITY, text(order.getQuantityValue()));
        data.put(TIF_VALUE, text(order.getTifValue()));
        data.put(LIMIT, text(order.getLimit()));
        data.put(REFERENCE, text(order.getReference()));
        data.put(NOTE, text(order.getNote()));
        data.put(STOP_VALUE, text(order.getStopValue()));
        data.put(DISPLAY_SIZE, text(order.getDisplaySize()));
        data.put(TRAILING_AMOUNT, text(order.getTrailingAmount()));
        data.put(DISPLAY_NAME, order.getDisplayName());
        data.put(ALLOWED, Boolean.toString(order.isAllowed()));
        data.put(SMART, Boolean.toString(order.isSmart()));
        return data;
    }

    private static String text(Object value) {
        return value != null ? value.toString() : null;
    }

    private OrderDataParcelable put(String key, String value) {
        if (value != null) {
            m_values.put(key, value);
        } else {
            m_values.remove(key);
        }
        return this;
    }

    private String get(String key) {
        return m_values.get(key);
    }

    // ---- account ----

    public OrderDataParcelable account(String account) { return put(ACCOUNT, account); }
    public void setAccountId(String account) { put(ACCOUNT, account); }
    public String accountId() { return get(ACCOUNT); }
    public String getAccountId() { return get(ACCOUNT); }
    /** Alias of the order's account (looked up by its id or name); null when the account is unknown. */
    public String accountAlias() {
        Account account = AllocationDataHolder.findAccountByIdOrName(accountId());
        return account != null ? account.getAlias() : null;
    }

    // ---- side ----

    public OrderDataParcelable side(String side) { return put(SIDE, side); }
    public void setSide(String side) { put(SIDE, side); }
    public String getSideValue() { return get(SIDE); }

    /** The side code ('B' or 'S'), or 0 when none is set. */
    public char getSide() {
        String side = get(SIDE);
        return side != null && !side.isEmpty() ? side.charAt(0) : 0;
    }

    // ---- prices ----

    public OrderDataParcelable limitPrice(String price) { return put(LIMIT_PRICE, price); }
    public String limitPrice() { return get(LIMIT_PRICE); }
    public String getLimitPrice() { return get(LIMIT_PRICE); }
    public OrderDataParcelable stopPrice(String price) { return put(STOP_PRICE, price); }
    public String stopPrice() { return get(STOP_PRICE); }
    public String getStopPrice() { return get(STOP_PRICE); }

    /** The order's size, as OrderFactory hands it to Order.create (sent as its size or cash quantity). */
    public String price() { return get(QUANTITY); }

    /** The limit price of a limit-priced type (OrderFactory: OrderTypeToken.isSecondaryType). */
    public String secondaryPrice() { return get(LIMIT_PRICE); }

    public OrderDataParcelable limit(String limit) { return put(LIMIT, limit); }
    public String getLimit() { return get(LIMIT); }
    public OrderDataParcelable stopValue(String stopValue) { return put(STOP_VALUE, stopValue); }
    public String getStopValue() { return get(STOP_VALUE); }

    // ---- type, size, time in force ----

    public OrderDataParcelable orderType(String type) { return put(ORDER_TYPE, type); }
    public void setOrderType(String type) { put(ORDER_TYPE, type); }
    public String orderType() { return get(ORDER_TYPE); }
    public String orderTypeKey() { return get(ORDER_TYPE); }
    public String getOrderType() { return get(ORDER_TYPE); }

    public OrderDataParcelable outsideRth(String outsideRth) { return put(OUTSIDE_RTH, outsideRth); }
    public void setOutsideRth(String outsideRth) { put(OUTSIDE_RTH, outsideRth); }
    public String getOutsideRth() { return get(OUTSIDE_RTH); }

    public OrderDataParcelable quantity(String quantity) { return put(QUANTITY, quantity); }
    public void setQuantity(String quantity) { put(QUANTITY, quantity); }
    public String getSize() { return get(QUANTITY); }
    public String sizeText() { return get(QUANTITY); }
    public Boolean isCashSize() { String v = get(CASH_SIZE); return v != null ? Boolean.valueOf(v) : null; }
    public String getCashQuantity() { return get(CASH_QUANTITY); }
    /** The size is an amount of cash: the ticket's amount mode. */
    public boolean isInCash() { return Boolean.parseBoolean(get(AMOUNT_MODE)); }
    public String getDisplaySize() { return get(DISPLAY_SIZE); }

    public OrderDataParcelable tif(String tif) { return put(TIF, tif); }
    public void setTimeInForce(String tif) { put(TIF, tif); }
    public String tif() { return get(TIF); }
    public String timeInForce() { return get(TIF); }
    public String getTif() { return get(TIF); }
    public OrderDataParcelable tifValue(String tifValue) { return put(TIF_VALUE, tifValue); }
    public String getTifValue() { return get(TIF_VALUE); }
    /** The time in force's option, outside regular hours: the ticket sets it as outsideRth (ImpactOrderEntryDataHolder.toParcelable). */
    public String tifOption() { return get(OUTSIDE_RTH); }

    // ---- order identity and notes ----

    public OrderDataParcelable reference(String reference) { return put(REFERENCE, reference); }
    public String getReference() { return get(REFERENCE); }
    public OrderDataParcelable note(String note) { return put(NOTE, note); }
    public String getNote() { return get(NOTE); }

    public OrderDataParcelable orderId(Long orderId) { return put(ORDER_ID, text(orderId)); }

    public Long orderId() {
        String id = get(ORDER_ID);
        try {
            return id != null ? Long.valueOf(id) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The order's account, the first value of Order.create (OrderFactory). */
    public String cOID() { return get(ACCOUNT); }

    public OrderDataParcelable fillQuantity(Integer fillQuantity) { return put(FILL_QUANTITY, text(fillQuantity)); }

    public Integer getFillQuantity() {
        String fill = get(FILL_QUANTITY);
        return fill != null ? Integer.valueOf(fill) : null;
    }

    // ---- flags ----

    public OrderDataParcelable amountMode(Boolean amountMode) { return put(AMOUNT_MODE, text(amountMode)); }
    public boolean isAmountMode() { return Boolean.parseBoolean(get(AMOUNT_MODE)); }
    public OrderDataParcelable allowed(boolean allowed) { return put(ALLOWED, Boolean.toString(allowed)); }
    public boolean isAllowed() { return Boolean.parseBoolean(get(ALLOWED)); }
    public OrderDataParcelable pmAlgo(String pmAlgo) { return put(PM_ALGO, pmAlgo); }
    public String getPmAlgo() { return get(PM_ALGO); }
    public OrderDataParcelable smart(boolean smart) { return put(SMART, Boolean.toString(smart)); }
    public boolean isSmart() { return Boolean.parseBoolean(get(SMART)); }
    /** Outside regular hours, as OrderFactory sends it (Order.create's outside-RTH value). */
    public String mutualFund() { return get(OUTSIDE_RTH); }
    /** The price management algo, as OrderFactory sends it (use_price_management_algo). */
    public String equityOverrides() { return get(PM_ALGO); }

    // ---- trailing, routing and allocation ----

    public String getTrailingAmount() { return get(TRAILING_AMOUNT); }
    /** The stop price of a stop-family type (OrderFactory: OrderTypeToken.isStopFamily). */
    public String trailing() { return get(STOP_PRICE); }
    public String getTrailingUnit() { return get(TRAILING_UNIT); }
    public String getTrailingType() { return get(TRAILING_TYPE); }
    public String getRoa() { return get(ROA); }
    public String getRop() { return get(ROP); }
    public String getAllocationId() { return get(ALLOCATION_ID); }
    public String getAllocationMethod() { return get(ALLOCATION_METHOD); }
    public String getAllocationPercent() { return get(ALLOCATION_PERCENT); }

    // ---- attached orders and contract ----

    public String getAttachStatus() { return get(ATTACH_STATUS); }
    public void setAttachStatus(String status) { put(ATTACH_STATUS, status); }
    public String getPegBestStatus() { return get(PEG_BEST_STATUS); }
    public void setPegBestStatus(String status) { put(PEG_BEST_STATUS, status); }
    public String getConidex() { return get(CONIDEX); }
    public void setTargetConidex(String conidex) { put(TARGET_CONIDEX, conidex); }
    public String getTargetConidex() { return get(TARGET_CONIDEX); }
    /** The order's size as its label names it (OrderLabelParcel: "Buy 5 ACME"): a listed order's display name, else the quantity. */
    public String displayName() { return get(DISPLAY_NAME) != null ? get(DISPLAY_NAME) : sizeText(); }
    public String forceSuffix() { return get(FORCE_SUFFIX); }

    // ---- parcel ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_values.size());
        for (Map.Entry<String, String> e : m_values.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override
        public OrderDataParcelable createFromParcel(Parcel in) {
            return new OrderDataParcelable(in);
        }

        @Override
        public OrderDataParcelable[] newArray(int size) {
            return new OrderDataParcelable[size];
        }
    };

    @Override
    public String toString() {
        return "OrderDataParcelable" + m_values;
    }
}
