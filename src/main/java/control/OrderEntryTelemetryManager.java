/*
 * Tracks one order ticket at a time as a TrackedItem and, on submit, logs it as an
 * "spi_order_entry_01" session event. open starts a ticket. Screen and order callbacks then copy
 * details onto its generic fields (label, note, alias, code, category, flags), while touchField
 * and orderAction record per-field touch groups. buildOrderJson maps those fields to JSON keys.
 * Updates do nothing while no ticket is open, and a successful submit clears the ticket so the
 * next open starts fresh. The shared INSTANCE serves the static callback.
 */
package control;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import orders.Order;
import orders.TimeInForce;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.shared.activity.orders.AttachOrderType;

import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import text.CoreUtils;

import utils.MessageUtils;
import utils.NumberUtils;

public final class OrderEntryTelemetryManager extends TelemetryManager {

    /**
     * EST5EDT follows US Eastern time with daylight saving; both formats below stamp dates and
     * times in it.
     */
    public static final TimeZone EASTERN_ZONE = TimeZone.getTimeZone("EST5EDT");

    public static TimeZone getEasternZone() {
        return EASTERN_ZONE;
    }

    public enum TouchedBy {
        Keyboard,
        Spinner,
        Dropdown,
        DropdownBid,
        DropdownAsk,
        DropdownMid,
        Charttrader,
        Default
    }

    public enum InputId {
        Size,
        Limit
    }

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH) {{
        setTimeZone(OrderEntryTelemetryManager.getEasternZone());
    }};

    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH) {{
        setTimeZone(OrderEntryTelemetryManager.getEasternZone());
    }};

    /**
     * instance is the same object under a second name.
     */
    public final static OrderEntryTelemetryManager INSTANCE = new OrderEntryTelemetryManager();
    public final static OrderEntryTelemetryManager instance = INSTANCE;

    public static final DecimalFormat PRICE_FORMAT = NumberUtils.newFormatWithPattern("0.0");

    /**
     * Null when no ticket is open; set by open and cleared by a successful submit.
     */
    public TrackedItem ticket;

    public void resetTicket() {
        if (ticket != null) {
            // A completed ticket shows as the "preset" flag in the JSON.
            ticket.markCompleted();
        }
    }

    public void abandonTicket() {
        if (ticket != null) ticket.stop();
    }

    /**
     * False flags are left out of the JSON rather than written as false.
     */
    public final void putFlag(JSONObject out, String key, boolean flag) throws JSONException {
        if (flag) {
            out.put(key, true);
        }
    }

    /** The order's conditions JSON changed: kept on the ticket as its condition list (buildOrderJson's "condition_list"). */
    public static void onConditionsChanged(String conditions) {
        if (INSTANCE.ticket != null) INSTANCE.ticket.setCategory(conditions);
    }

    public void updateSymbol(String symbol) {
        if (ticket != null) ticket.setCategory(symbol);
    }

    public void updateAccount(String account) {
        if (ticket != null) ticket.setNote(account);
    }

    public void fillFromOrder(Order order) {
        if (ticket == null) return;

        String tif = order.getOrderType();
        // The ticket label is sent as "order_type".
        if (CoreUtils.isNotEmpty(tif)) ticket.setLabel(tif);

        String ocaGroup = order.getGroupId();
        // Sent as "oca_group_id". A null group leaves the note as it was.
        if (ocaGroup != null) ticket.setNote(ocaGroup);

        Order slChild = order.findStopLossChild();
        Order pfChild = order.findTakeProfitChild();

        // Only whether each child exists matters. With both children the kind is BRACKET, and with
        // neither the alias keeps any earlier value.
        AttachOrderType attached = AttachOrderType.NONE;
        if (slChild != null && pfChild != null)
            attached = AttachOrderType.BRACKET;
        else if (slChild != null)
            attached = AttachOrderType.PROFIT_TAKER;
        else if (pfChild != null)
            attached = AttachOrderType.STOP_LOSS;
        if (!CoreUtils.objectsEqual(attached, AttachOrderType.NONE))
            ticket.setAlias(attached.key());

        String algoStrategy = order.getTag();
        if (CoreUtils.isNotEmpty(algoStrategy)) ticket.setCode(algoStrategy);

        // Post-only orders set the enabled flag, which becomes the "extended" modifier. An
        // instrument whose symbol is OVERNIGHT sets visible, which becomes "overnight".
        ticket.setEnabled(CoreUtils.objectsEqual(order.getPostOnly(), Boolean.TRUE));
        ticket.setVisible(MessageUtils.equalsIgnoreCaseSafe(ContractDescriptor.parseSymbol(order.getInstrument()), "OVERNIGHT"));
    }

    public final void setTicketVisible(boolean visible) {
        if (ticket != null) ticket.setSelected(visible);
    }

    public final String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public final void applyTouch(TrackedItem.Group2 group, String suffix) {
        // Example: a field holding [Default] that is touched by Keyboard ends with Keyboard in its
        // members but not Default, kind Keyboard, and a fresh millisecond timestamp.
        group.setText(currentTimestamp());
        group.getMembers().remove("Default");
        group.getMembers().add(suffix);
        group.setKind(suffix);
    }

    public final JSONObject buildOrderJson(TrackedItem ticket) throws JSONException {
        JSONObject root = new JSONObject();

        root.put("sec_type", ticket.getContract().getCode());
        putFlag(root, "new_ticket", ticket.isReadOnly());
        putFlag(root, "close_pos", ticket.isPersistent());
        putFlag(root, "simple", ticket.isSelected());
        putFlag(root, "preset", ticket.isCompleted());

        Date now = new Date();
        // The date and submission time are taken when the JSON is built, in Eastern time.
        root.put("date", DATE_FORMAT.format(now));
        root.put("submission_time", TIME_FORMAT.format(now));
        root.put("duration", ticket.getElapsedMillis());

        final String tif = ticket.getDescription();
        root.put("tif", tif);

        // Example: enabled with tif OND gives ["extended", "overnight_next_day"]. Overnight takes
        // precedence over next-day, and with none of the three the key is absent.
        final boolean ovt = ticket.isVisible() || CoreUtils.stringsEqual(tif, TimeInForce.OVT.getValue());
        final boolean ond = CoreUtils.stringsEqual(tif, TimeInForce.OND.getValue());
        if (ticket.isEnabled() || ovt || ond) {
            JSONArray modifiers = new JSONArray();
            if (ticket.isEnabled()) modifiers.put("extended");
            if (ovt) modifiers.put("overnight");
            else if (ond) modifiers.put("overnight_next_day");
            root.put("tif_modifier", modifiers);
        }
        root.put("order_type", ticket.getLabel());
        root.put("variation", ticket.getName());

        String attachedOrder = ticket.getAlias();
        if (attachedOrder != null)
            root.put("attached_order", attachedOrder);
        String algoStrategy = ticket.getCode();
        if (algoStrategy != null)
            root.put("algo_strategy", algoStrategy);
        String conditionList = ticket.getCategory();
        if (conditionList != null)
            root.put("condition_list", new JSONObject(conditionList).get("condition_list"));
        String ocaGroup = ticket.getNote();
        if (ocaGroup != null)
            root.put("oca_group_id", ocaGroup);

        root.put("side", String.valueOf(ticket.getSide()));

        // Field touches are always taken from the current ticket.
        JSONArray fields = new JSONArray();
        for (TrackedItem.Group2 group : this.ticket.getGroups()) {
            JSONObject field = new JSONObject();
            field.put("id", group.getKey());
            field.put("t", group.getText());
            field.put("touched_last", group.getKind());
            field.put("touched_by", new JSONArray(group.getMembers()));
            fields.put(field);
        }
        root.put("fields", fields);

        return root;
    }

    /**
     * Every id other than Size maps to the limit price field "LP".
     */
    public final String inputFieldName(InputId inputId) {
        switch (inputId) {
            case Size:
                return "SIZE";
            default:
                return "LP";
        }
    }

    /**
     * Names match the enum constants, except that the three dropdown variants gain an underscore
     * and a lower-case suffix.
     */
    public final String touchedByName(TouchedBy touchMethod) {
        switch (touchMethod) {
            case Keyboard:
                return "Keyboard";
            case Spinner:
                return "Spinner";
            case Dropdown:
                return "Dropdown";
            case DropdownBid:
                return "Dropdown_bid";
            case DropdownAsk:
                return "Dropdown_ask";
            case DropdownMid:
                return "Dropdown_mid";
            case Charttrader:
                return "Charttrader";
            default:
                return "Default";
        }
    }

    public void open(SecType secType, boolean isBuy, boolean isPersistent, char tpCode) {
        ticket = new TrackedItem(secType, isBuy, isPersistent, tpCode, "classic_order_ticket");
        // Buy tickets start with Default touches on limit and size, so their groups exist before
        // any user input.
        if (isBuy) {
            touchField(InputId.Limit, TouchedBy.Default);
            touchField(InputId.Size, TouchedBy.Default);
        }

    }

    public final void touchField(InputId inputId, TouchedBy touchMethod) {
        if (ticket == null) return;
        String fieldName = inputFieldName(inputId);
        String touchTag = touchedByName(touchMethod);
        // The first touch of a field creates its group; later touches update that group in place.
        if (ticket.hasGroup(fieldName)) {
            applyTouch(ticket.getGroup(fieldName), touchTag);
        } else {
            TrackedItem.Group2 group = new TrackedItem.Group2(fieldName);
            applyTouch(group, touchTag);
            ticket.getGroups().add(group);
        }
    }

    public void submit() {
        if (ticket != null) {
            ticket.stop();
            JSONObject root = new JSONObject();
            try {
                // The event name is repeated as the "a" key of the payload.
                root.put("a", "spi_order_entry_01");
                root.put("order_ticket", buildOrderJson(ticket));
                Control.getInstance().ensureSessionStats().logEvent("spi_order_entry_01", null, root);
                // The ticket is cleared only after the event is logged; on a JSONException it
                // stays open.
                ticket = null;
            } catch (JSONException exc) {
                MessageUtils.logException(exc);
            }
        }
    }

    public void cancel() {
        if (ticket != null) ticket.stop();
    }

    /** The order of the open ticket changed: its details are copied onto the ticket. */
    public void orderChanged(Order order) {
        fillFromOrder(order);
    }

    public void inputTouched(InputId inputId, TouchedBy touchedBy) {
        touchField(inputId, touchedBy);
    }

    /** The order entry screen came to the front: the ticket's time runs. */
    public void entryOpened() {
        if (ticket != null) ticket.start();
    }

    public void entryClosed() {
        if (ticket != null) ticket.stop();
    }

    /** The server's order rules accepted every field: the ticket can be submitted. */
    public void rulesValid() {
        if (ticket != null) ticket.setEnabled(true);
    }

    public void setExpanded(boolean expanded) {
        // Writes the same visible field that fillFromOrder sets and that buildOrderJson reads as
        // overnight.
        if (ticket != null) ticket.visible = expanded;
    }

    /**
     * An order action on the open ticket of that side (the ticket's order char): recorded as the
     * ticket's "action" touch (the action's name, ":preview" added for a preview), as field touches
     * are; an action that transmits the order submits the ticket. A ticket of the other side, or
     * none, records nothing.
     */
    public void orderAction(telemetry.OrderAction action, boolean transmit, boolean preview, char side) {
        if (ticket == null || action == null || ticket.getSide() != side) return;
        String name = String.valueOf(action) + (preview ? ":preview" : "");
        if (ticket.hasGroup("action")) {
            applyTouch(ticket.getGroup("action"), name);
        } else {
            TrackedItem.Group2 group = new TrackedItem.Group2("action");
            applyTouch(group, name);
            ticket.getGroups().add(group);
        }
        // Submitting after the touch is recorded puts the action into the submitted fields.
        if (transmit) submit();
    }


}
