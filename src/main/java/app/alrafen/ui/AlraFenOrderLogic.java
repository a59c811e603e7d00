/*
 * Drives a quick order entry screen for one contract and side. It keeps the market-data
 * subscription for the contract, checks the last price, size and account, may ask for
 * confirmation, and sends a limit or stop order, alone or with attached profit and stop children.
 * The host interface supplies price checks, messages and refresh, and the saved rule for the
 * contract type supplies size and offsets. A request flows from requestAction, through the
 * confirmation dialog or straight on, into handleAction, which picks the send method by action
 * code. Each send builds its orders through buildOrder, and setRecordSubscription must come before
 * bindSnapshotListener.
 */
package app.alrafen.ui;

import android.app.Activity;
import android.app.Dialog;

import account.Account;

import app.dialogs.OrderNoticeDialog;
import app.dialogs.TitledMessageDialog;

import app.records.RecordHolder;
import records.RecordListener;

import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.orders.OrderSubscriptionLogic2;
import shared.app.WorkerThreadManager;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import res.StringIds2;

import app.contract2.SecType;

import control.Control;
import control.ContractKey;
import control.PriceRule;
import control.Record;

import orders.Order;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import text.CoreUtils;

import java.util.ArrayList;

import utils.MessageUtils;

public class AlraFenOrderLogic {
    public final Record record;
    public final String conid;
    public Account account;
    public RecordHolder recordSubscription;
    /**
     * Sentinel -1 means no price yet; requestAction passes it to host.isValidPrice before any
     * order is built from it.
     */
    public double lastPrice = -1;
    public final String exchange;
    public final char side;
    /**
     * Raw list whose elements are SavedOrderRule objects; findOrCreateEntry casts each one and may
     * append to it.
     */
    public final ArrayList entries;
    public final SavedOrderRule contractEntry;
    public final ConfirmActionDialog confirmDialog;
    public final OrderRulesResponse orderRules;
    /**
     * Null until bindSnapshotListener succeeds and again after detach; startSubscription only
     * requests a snapshot while it is set.
     */
    public RecordSnapshotListener snapshotListener;
    /**
     * Selects the data mode: true follows the getRecordByConidEx record, refreshed by snapshot
     * requests, while false keeps the holder subscribed to the getRecordByConid record.
     */
    public boolean subscribed;
    public final OrderEntryContext host;
    public final ActivityStateHost activityBase;

    public interface RecordSnapshotListener extends RecordListener {
        void updateSnapshotButton();
    }

    /**
     * These static accessors let the inner ConfirmActionDialog reach the outer instance's activity
     * base, host and action dispatch.
     */
    public static ActivityStateHost getActivityBase(AlraFenOrderLogic self) { return self.activityBase; }

    public static OrderEntryContext getHost(AlraFenOrderLogic self) { return self.host; }

    public static void runAction(AlraFenOrderLogic self, int action) { self.handleAction(action); }

    public AlraFenOrderLogic(ActivityStateHost activityBase, OrderEntryContext host, SecType contract,
                                String conid, String exchange, char side,
                                boolean subscribed, Record record, OrderRulesResponse orderRules) {
        this.host = host;
        // Must be assigned before the dialog below is built, because ConfirmActionDialog's
        // constructor uses it as the enclosing instance of its superclass.
        this.activityBase = activityBase;
        // The dialog title follows the side: buy text for 'B', sell text for any other char.
        this.confirmDialog = new ConfirmActionDialog(side == 'B' ? StringIds2.buy : StringIds2.sell, StringIds2.confirmOrder);

        // Entries are the saved order rules (AppConfig's), one per contract type, reused across
        // screens.
        entries = SavedOrderRule.loadRules();
        // Assigned before findOrCreateEntry, which passes orderRules to any new SavedOrderRule it
        // creates.
        this.orderRules = orderRules;
        this.contractEntry = findOrCreateEntry(contract);

        this.conid = conid;
        this.exchange = exchange;
        this.side = side;
        this.subscribed = subscribed;
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }

    public RecordHolder getRecordSubscription() {
        return recordSubscription;
    }

    public void setRecordSubscription(RecordHolder subscription) {
        this.recordSubscription = subscription;
    }

    public boolean startSubscription() {
        // Looks the record up by the extended id of the constructor's record, not by conid, to
        // test whether its snapshot is stale.
        Record snapshot = Control.getInstance().getRecordByConidEx(getRecord().getConidEx());

        // Returns true only when the snapshot is stale and both a holder and a bound listener
        // exist; otherwise nothing is requested and it returns false.
        if (OrderSubscriptionLogic2.isSnapshotStale(snapshot)) {
            if (recordSubscription != null && snapshotListener != null) {
                Control.getInstance().requestSnapshot(conid, recordSubscription, ContractKey.PROFESSIONAL);
                // The listener callback goes through runOnUiOrPlatform rather than running on the
                // calling thread.
                BaseUIUtil.runOnUiOrPlatform(() -> refreshSnapshotButton());
                return true;
            }
        }
        return false;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double value) {
        lastPrice = value;
    }

    /**
     * Moves a not yet subscribed logic into snapshot mode: it drops the holder from the conid
     * record, flips the flag, points the holder at the conidEx record and asks for a snapshot if
     * stale. It does nothing if already subscribed or not yet bound.
     */
    public void subscribe() {
        if (!subscribed && recordSubscription != null && snapshotListener != null) {
            Control.getInstance().getRecordByConid(conid).unsubscribe(recordSubscription);
            subscribed = true;
            recordSubscription.setRecord(Control.getInstance().getRecordByConidEx(conid));
            startSubscription();
        }
    }

    /**
     * Mirror of pauseSubscription: after a cancel request for the conid it either asks for a fresh
     * snapshot (subscribed) or subscribes the holder to the conid record again.
     */
    public void resumeSubscription() {
        Control.getInstance().sendCancelRequest(conid);
        if (subscribed) {
            startSubscription();
        } else {
            if (recordSubscription != null) {
                Control.getInstance().getRecordByConid(conid).subscribe(recordSubscription);
            }
        }
        MessageUtils.logWithFlag("AlraFenOrderEntrySubscription subscribed", true);
    }

    /**
     * Drops both references to the listener, so the holder no longer calls into the view and
     * startSubscription stops requesting snapshots.
     */
    public void detach(Activity activity) {
        snapshotListener = null;
        if (recordSubscription != null) {
            recordSubscription.setListener(null);
        }
    }

    /**
     * Sends a reset request, then in subscribed mode asks for one more snapshot, otherwise
     * unsubscribes the holder from the conid record; resumeSubscription reverses this.
     */
    public void pauseSubscription() {
        Control.getInstance().sendResetRequest(conid);
        if (subscribed) {
            Control.getInstance().requestSnapshotFor(conid);
        } else {
            if (recordSubscription != null) {
                Control.getInstance().getRecordByConid(conid).unsubscribe(recordSubscription);
            }
        }
        MessageUtils.logWithFlag("AlraFenOrderEntrySubscription unsubscribed", true);
    }

    /**
     * On failure it shows the invalid-account text through the host messenger and returns false.
     */
    public boolean validateAccount() {
        if (Account.isInvalid(account)) {
            host.getMessenger().fail(AndroidResources.getString(StringIds2.invalidAccount));
            return false;
        }
        return true;
    }

    /**
     * Reads the rules from the host rather than the orderRules field; on failure it reports the
     * checked value and the required multiple through the messenger.
     */
    public boolean validatePrice(Double multiple) {
        OrderRulesResponse orderRules = host.getOrderRules();
        if (orderRules.isInvalidMultipleOf(multiple)) {
            host.getMessenger().fail(AndroidResources.getFormattedString(StringIds2.invalidMultipleFormat,
                    Double.toString(multiple), orderRules.getRequiredMultiple().toString()));
            return false;
        } else {
            return true;
        }
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Requires setRecordSubscription first; with a null provider or holder it only logs and keeps
     * the old listener. Otherwise it installs the provider and points the holder at the record
     * that matches the current mode.
     */
    public void bindSnapshotListener(RecordSnapshotListener provider) {
        if (provider == null) {
            MessageUtils.logError("AlraFenOrderEntrySubscriptionLogic.bind: provider is null");
            return;
        }
        if (recordSubscription == null) {
            MessageUtils.logError("AlraFenOrderEntrySubscriptionLogic.bind: recordListener is null");
            return;
        }
        this.snapshotListener = provider;
        recordSubscription.setListener(provider);
        if (subscribed) {
            recordSubscription.setRecord(Control.getInstance().getRecordByConidEx(conid));
        } else {
            recordSubscription.setRecord(Control.getInstance().getRecordByConid(conid));
        }
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public SavedOrderRule getContractEntry() {
        return contractEntry;
    }

    public ArrayList getEntries() {
        return entries;
    }

    /**
     * Every order is a DAY order tagged with the symbol "mBook". The account id is null when no
     * account is set. Its size is the saved rule's (SavedOrderRule keeps the size as its limitPrice
     * and the target offset as its quantity, as OrderEntryFragment fills them).
     */
    public final Order buildOrder(OrderTypeToken orderType, char side, double price, double stopPrice, String parentId, String offsetPrice) {
        Order order = Order.create(account != null ? account.getId() : null, conid, contractEntry.getLimitPrice(), null,
                null, exchange, orderType, side, price, stopPrice, parentId, offsetPrice, TimeInForce.DAY.getValue(),
                false, null, null, false, false);
        order.setSymbol("mBook");
        return order;
    }

    public Order buildBaseOrder(OrderTypeToken orderType, String parentId) {
        // Uses lastPrice as both price and stop price, so the same call serves the LIMIT and the
        // STOP base order.
        return buildOrder(orderType, side, lastPrice, lastPrice, parentId, null);
    }

    public final Order buildProfitOrder(String parentId) {
        // The target sits the saved offset, kept in quantity, away from lastPrice: side 'B', last
        // 100 and offset 3 give 97; side 'S' gives 103.
        double profitPrice = adjustPrice(side, lastPrice, contractEntry.getQuantity());
        OrderTypeToken orderType = OrderTypeToken.fromKey(contractEntry.getOrderType());
        // Only a STOP_LIMIT child gets a second price, the trailing offset applied again from the
        // target price; any other type gets 0.
        double stopPrice = orderType == OrderTypeToken.STOP_LIMIT ? adjustPrice(side, profitPrice, contractEntry.getTrailingOffset()) : 0;
        return buildOrder(orderType, oppositeSide(), stopPrice, profitPrice, null, parentId);
    }

    public final Order buildStopOrder(String parentId) {
        // The stop offset is negated before adjustPrice, so it moves the opposite way from the
        // profit target: 'B', last 100 and stop 2 give 102; 'S' gives 98.
        double stopPrice = adjustPrice(side, lastPrice, -1 * contractEntry.getStopPrice());
        return buildOrder(OrderTypeToken.LIMIT, oppositeSide(), stopPrice, 0, null, parentId);
    }

    /**
     * Refreshes the host first, then dispatches: 100 plain LIMIT, 101 plain STOP, 102 LIMIT with a
     * stop child, 103 LIMIT with profit and stop children, 104 LIMIT with a profit child. Any
     * other code only refreshes.
     */
    public final void handleAction(int action) {
        host.refresh();
        switch (action) {
            case 100:
                sendSimpleOrder();
                break;
            case 101:
                sendAltOrder();
                break;
            case 103:
                sendBracketOrder();
                break;
            case 104:
                sendProfitOrder();
                break;
            case 102:
                sendStopOrder();
                break;
        }
    }

    /**
     * Subtracts value for 'B' and adds it for any other side: ('B', 100, 5) gives 95 and ('S',
     * 100, 5) gives 105.
     */
    public static double adjustPrice(char orderSide, double lastPrice, double value) {
        return orderSide == 'B' ? lastPrice - value : lastPrice + value;
    }

    /**
     * Text for orders with attached children; codes 100, 101 and unknown codes get an empty
     * string, which requestAction then leaves out of the message.
     */
    public static String actionMessage(int action){
        switch (action) {
            case 103:
                return AndroidResources.getString(StringIds2.bracketOrderAttached);
            case 104:
                return AndroidResources.getString(StringIds2.profitOrderAttached);
            case 102:
                return AndroidResources.getString(StringIds2.stopOrderAttached);
            default:
                return "";
        }
    }

    /**
     * Any side other than 'B' maps to 'B'.
     */
    public final char oppositeSide() {
        return side == 'B' ? 'S' : 'B';
    }

    /**
     * Linear search by contract type code. A new entry is appended to the shared list when no match is
     * found.
     */
    public final SavedOrderRule findOrCreateEntry(SecType contract) {
        // Each element is cast to SavedOrderRule and its symbol is compared with the contract type
        // code; the first match wins.
        for(Object n : entries ) {
            SavedOrderRule e = (SavedOrderRule) n;
            if (e.getSymbol().equals(contract.getCode())) {
                return e;
            }
        }
        SavedOrderRule newEntry = new SavedOrderRule(contract, orderRules);

        // Appending to the shared list makes later lookups for the same contract type return this
        // entry instead of creating another.
        entries.add(newEntry);
        return newEntry;
    }

    /**
     * Needs a bound listener; startSubscription posts this only after checking snapshotListener.
     */
    public final void refreshSnapshotButton() {
        snapshotListener.updateSnapshotButton();
    }

    /**
     * Confirmation state for one pending action: showConfirmation stores the text, action code and
     * extra messages, and a confirm replays that code through handleAction.
     */
    public class ConfirmActionDialog extends ActivityStateHost.ConfirmDialogState {
        public int actionId;
        public String secondaryMessage;
        public String primaryMessage;
        public String message2;

        public ConfirmActionDialog(int actionTitle, int actionMessage) {
            // The superclass is an inner class of ActivityStateHost, so it is constructed against
            // the outer logic's activityBase.
            getActivityBase(AlraFenOrderLogic.this).super(actionTitle, actionMessage, Integer.MAX_VALUE);
        }

        @Override
        public void onPositiveAction() {
            // The positive action only redraws the host view; the order is sent from onConfirmed.
            getHost(AlraFenOrderLogic.this).refreshView();
        }

        @Override
        public void onConfirmed() {
            runAction(AlraFenOrderLogic.this, actionId);
        }

        /**
         * All fields are set inside one runnable on the worker thread before show, so createDialog
         * and getMessage see the values for this action.
         */
        public void showConfirmation(String message, int actionId, String primaryMessage, String secondaryMessage) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    setMessage(ConfirmActionDialog.this, message);
                    setActionId(ConfirmActionDialog.this, actionId);
                    setPrimaryMessage(ConfirmActionDialog.this, primaryMessage);
                    setSecondaryMessage(ConfirmActionDialog.this, secondaryMessage);
                    showNow(ConfirmActionDialog.this);
                    getActivityBase(AlraFenOrderLogic.this).notifyStateChanged();
                }
            };
            WorkerThreadManager.getWorker().post(run);
        }

        @Override
        public String getMessage() {
            // Returns the text stored by showConfirmation.
            return message2;
        }

        @Override
        public Dialog createDialog(Activity activity, String title, int titleId, int layoutId, int positiveActionId, Runnable positiveAction, Runnable negateAction, Runnable neutralAction) {
            // Dialog choice: a non-blank primary message gives OrderNoticeDialog, otherwise a
            // non-blank secondary message gives TitledMessageDialog, otherwise the base dialog.
            if (CoreUtils.isNotBlank(primaryMessage)) {
                return new OrderNoticeDialog(activity, title, titleId, layoutId, positiveActionId, positiveAction, negateAction, neutralAction, primaryMessage);
            } else if (CoreUtils.isNotBlank(secondaryMessage)) {
                return new TitledMessageDialog(activity, title, titleId, layoutId, positiveActionId, positiveAction, negateAction, neutralAction, secondaryMessage);
            }
            return super.createDialog(activity, title, titleId, layoutId, positiveActionId, positiveAction, negateAction, neutralAction);
        }

        public static void setPrimaryMessage(ConfirmActionDialog self, String value) {
            self.primaryMessage = value;
        }

        public static void setSecondaryMessage(ConfirmActionDialog self, String value) {
            self.secondaryMessage = value;
        }

        public static void setMessage(ConfirmActionDialog self, String value) {
            self.message2 = value;
        }

        public static void setActionId(ConfirmActionDialog self, int value) {
            self.actionId = value;
        }

        public static void showNow(ConfirmActionDialog self) {
            self.show();
        }
    }

    /**
     * The size shown and checked is the saved rule's limitPrice. The checks short-circuit in order
     * (price, multiple, account), so only the first failing check runs.
     */
    public void requestAction(int actionId, boolean skipConfirmation) {
        Double multipleOf = contractEntry.getLimitPrice();

        boolean valid = host.isValidPrice(lastPrice) &&
                validatePrice(multipleOf) &&
                validateAccount();
        if (!valid) { return; }

        // The order goes out at once only when X2 and the currency text are both blank and
        // skipConfirmation is false; in every other case the dialog is shown.
        String secondaryMessage = record.getCurrencyOrPaxos();
        if (!CoreUtils.isNotBlank(record.getX2()) && !CoreUtils.isNotBlank(secondaryMessage) &&
                !skipConfirmation) {
            handleAction(actionId);
        } else {
            String message = actionMessage(actionId);
            PriceRule priceRule = orderRules.getPriceRuleSet();

            // Builds text such as "<side label> <size> <display exchange>@<exchange> <at text>
            // <price>", adding the action message on a new line when it is not blank; the price is
            // formatted by the rule set.
            StringBuilder msg = new StringBuilder(BaseUIUtil.getSideLabel(side));
            msg.append(" ")
                    .append(multipleOf)
                    .append(" ").append(record.getDisplayExchange()).append("@")
                    .append(record.getExchange())
                    .append(" ")
                    .append(AndroidResources.getString(StringIds2.atPrice))
                    .append(" ")
                    .append(priceRule.createPrice(lastPrice).toString())
                    .append(CoreUtils.isNotBlank(message) ? "\n" + message : "");

            // The currency text becomes the dialog's primary message and the suffixed X2 text its
            // secondary message, which decides the dialog type in createDialog.
            confirmDialog.showConfirmation(msg.toString(), actionId, secondaryMessage,
                    BaseUIUtil.appendSuffix(record.getX2(), record.hasSecondaryFlag()));
        }
    }

    public void sendSimpleOrder() {
        Order baseOrder = buildBaseOrder(OrderTypeToken.LIMIT, null);
        Control.getInstance().sendOrderRequest(baseOrder, host.getMessenger());
    }

    public void sendAltOrder() {
        Order baseOrder = buildBaseOrder(OrderTypeToken.STOP, null);
        Control.getInstance().sendOrderRequest(baseOrder, host.getMessenger());
    }

    public void sendBracketOrder() {
        // The current time in milliseconds, as a string, is the parent id given to the base order
        // and its children.
        String parentId = Long.toString(System.currentTimeMillis());
        Order baseOrder = buildBaseOrder(OrderTypeToken.LIMIT, parentId);
        // Children are attached to the base order, and all of them go out in one sendOrderRequest.
        baseOrder.addChild(buildProfitOrder(parentId));
        baseOrder.addChild(buildStopOrder(parentId));
        Control.getInstance().sendOrderRequest(baseOrder, host.getMessenger());
    }

    public void sendProfitOrder() {
        String parentId = Long.toString(System.currentTimeMillis());
        Order baseOrder = buildBaseOrder(OrderTypeToken.LIMIT, parentId);
        baseOrder.addChild(buildProfitOrder(parentId));
        Control.getInstance().sendOrderRequest(baseOrder, host.getMessenger());
    }

    public void sendStopOrder() {
        String parentId = Long.toString(System.currentTimeMillis());
        Order baseOrder = buildBaseOrder(OrderTypeToken.LIMIT, parentId);
        baseOrder.addChild(buildStopOrder(parentId));
        Control.getInstance().sendOrderRequest(baseOrder, host.getMessenger());
    }
}
