/*
 * Builds and launches intents for order actions on a contract-details screen: alerts, copies or
 * reversals of existing orders, the exit-strategy tool and its result, closing a position and
 * opening an options combo. Static helpers work only from the activity and data passed in.
 * Instance methods use the contract data, position and portfolio type held from construction.
 * Order-ticket intents carry the contract data under "sab.gt.contractdetails.data", either put
 * directly or copied from existing extras. The two-argument constructor leaves position and
 * portfolio type null, so the position-based instance methods need the four-argument one.
 */
package app.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import account.Account;

import app.alerts.ConditionGroup;
import app.alerts.ConditionHolder;

import alerts.AlertInfo;
import alerts.ConditionType;

import app.config.AppServices;

import app.contract.state.ContractSelectedParcelable;

import app.contract2.ContractDescription2;
import app.contract2.ContractDescriptor;
import app.contract2.SecType;

import control.AccountState;
import control.Control;
import control.Record;
import control.SecurityEventType;

import orders.OrderDisplayModel;
import orders.OrderSubscription;

import portfolio.Position;

import app.activity.base.BaseActivity;
import sab.gt.activity.combo.webapp.WebAppComboActivity;
import app.activity.contractdetails.ContractDetailsActUtils;
import trading.activity.orders.ExitStrategyActivity;
import app.shared.activity.base.ActivityStateMask;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.OrderDataParcelable;
import app.trader.shared.options.OptionsUtils;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;

import text.CoreUtils;

import zalbevio.ZalbeVioType;

import utils.MessageUtils;

import java.util.ArrayList;
import java.util.Objects;

public class OrderActions {

    public final ContractSelectedParcelable contractData;
    public final Position portfolio;
    public final ZalbeVioType portfolioType;
    public final BaseActivity activity;

    public OrderActions(BaseActivity activity, ContractSelectedParcelable contractData) {
        // Leaves portfolio and portfolioType null. createClosePosition and openOptionsCombo then
        // fail, as does getDisplayName for option contracts.
        this(activity, contractData, null, null);
    }

    public OrderActions(BaseActivity activity, ContractSelectedParcelable contractData, Position portfolio, ZalbeVioType portfolioType) {
        this.activity = activity;
        this.contractData = contractData;
        this.portfolio = portfolio;
        this.portfolioType = portfolioType;
    }

    public static void putContractDetailsExtras(ContractSelectedParcelable contractData,
                                                Intent intent, BaseSubscription.SubscriptionKey key) {
        intent.putExtra("sab.gt.contractdetails.data", contractData);
        // Stores the key's priority as the index extra next to the contract data.
        intent.putExtra("sab.gt.contractdetails.index", key.priority());
    }

    public static Intent buildAlertIntent(Activity activity, ContractSelectedParcelable data, String tag, Account account) {
        ContractDescription2 quote = data != null ? data.getQuote() : null;
        ContractDescriptor conidDescriptor = quote != null ? quote.getConidEx() : null;
        String conidEx = AccountState.pickValid(conidDescriptor != null ? conidDescriptor.getSymbol() : null, null);

        AlertInfo.Condition alertCondition = new AlertInfo.Condition();
        alertCondition.setType(ConditionType.TYPE_FIVE.getCode());
        // Builds the condition's contract string as symbol@id, with "*" for a missing quote or a
        // blank id. For example, symbol "ABC" with a blank id gives "ABC@*".
        alertCondition.setConidEx((quote != null ? quote.getSymbol() : "*") + "@" + (!CoreUtils.isNotBlank(conidEx) ? "*" : conidEx));
        alertCondition.setValue(tag);
        alertCondition.setLogicBind("o");

        ArrayList<ConditionHolder> conditions = new ArrayList<>();
        conditions.add(new ConditionHolder(alertCondition));
        // The alert holds exactly one condition, and the tag is its value.
        ConditionGroup alert = new ConditionGroup("", "", conditions, false, null, false);

        Intent intent = new Intent(activity, AppServices.getInstance().getAlertsClass());
        intent.putExtra("sab.gt.activity.alerts.AlertData", alert);
        intent.putExtra("sab.gt.activity.transparent", true);
        // The account extra is added only when an account is given.
        if (account != null) intent.putExtra("sab.gt.act.order.account", account.getDisplayName());
        return intent;
    }

    public static void placeOrderCopy(Activity activity, Bundle sourceExtras, OrderDisplayModel order,
                                      boolean invertTrade, boolean finishActivity) {
        // A null order or one without a source is logged and nothing is launched.
        if (order == null || !order.hasSource()) {
            MessageUtils.logError("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
            return;
        }

        // Finishing first, when asked, means the new ticket replaces the current screen instead of
        // stacking on it.
        if (finishActivity) activity.finish();
        OrderDataParcelable orderData = OrderDataParcelable.fromDisplayModel(order);
        // Works on a new Bundle built from the source extras, so puts and removes below do not
        // change the caller's bundle.
        Bundle extras = new Bundle(sourceExtras);
        SecurityEventType side = SecurityEventType.fromLabel(CoreUtils.sanitize(orderData.getSideValue()));

        if (invertTrade) {
            SecurityEventType oppositeSide = side.getOpposite();
            char code;
            // A side with no opposite is logged and falls back to BUY's code instead of failing.
            if (oppositeSide == null) {
                MessageUtils.logError("orderSide=" + side + " is invalid to get oppositeSide: order=" + order);
                code = SecurityEventType.BUY.getCode();
            } else {
                code = oppositeSide.getCode();
            }
            // The inverted side goes both into the copied order data and into the side extra, so
            // the two agree.
            orderData.setSide(String.valueOf(code));
            extras.putChar("sab.gt.act.contractdetails.orderSide", code);
        } else {
            extras.putChar("sab.gt.act.contractdetails.orderSide", side.getCode());
        }

        // Removes the source order's id and OCA group id, so the new ticket does not receive them.
        // The order's data travels as the duplicate parcelable instead.
        extras.remove("sab.gt.act.order.orderId");
        extras.remove("sab.gt.act.order.oca_group_id");
        extras.putParcelable("sab.gt.activity.order.data.duplicate", orderData);
        // Marks where the ticket came from: "moppside" for an inverted copy, "mduplicate" for a
        // plain one.
        extras.putString("sab.gt.act.contractdetails.orderOrigin", invertTrade ? "moppside" : "mduplicate");

        Intent oi = new Intent(activity, AppServices.getInstance().getOrderTicketClass());
        oi.putExtras(extras);
        activity.startActivity(oi);
    }

    public static void duplicateOrder(Activity activity, Record contract, OrderSubscription orderData, boolean invertTrade) {
        // Missing contract or order data returns silently with no ticket.
        if (contract == null || orderData == null || !orderData.hasOrder()) return;

        String conidEx = orderData.getConidex();
        // A descriptor is built only from a non-blank conidex. Otherwise null is passed on with
        // the record.
        ContractDescriptor oid1 = CoreUtils.isNotBlank(conidEx) ? new ContractDescriptor(conidEx, true) : null;

        ContractSelectedParcelable csp = ContractSelectedParcelable.fromRecordWithSymbol(contract, oid1);
        Bundle extras = new Bundle();
        extras.putParcelable("sab.gt.contractdetails.data", csp);
        Number cashQty = orderData.getCashQuantity();
        // Without a cash quantity nothing is launched, even though the extras were already
        // started.
        if (cashQty == null) return;
        extras.putDouble("sab.gt.act.contractdetails.orderSize", cashQty.doubleValue());
        extras.putBoolean("sab.gt.activity.orders.sameRecord", true);
        // Passes false so the current screen stays open under the new ticket.
        placeOrderCopy(activity, extras, new OrderDisplayModel.OrderDisplayAdapter(orderData, null), invertTrade, false);
    }

    public static void handleExitStrategyResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only an OK result for the exit-strategy request is handled. Other request codes or
        // results are ignored.
        if (requestCode == RequestCodes.EXIT_STRATEGY && resultCode == Activity.RESULT_OK) {
            // Closes this screen and reopens the order ticket with this screen's own intent
            // extras, plus whatever prices the tool returned.
            activity.finish();
            Bundle extras = new Bundle(activity.getIntent().getExtras());
            Intent intent = new Intent(activity, AppServices.getInstance().getOrderTicketClass());
            intent.putExtras(extras);
            // Each price is copied only when the result intent carries it.
            if (data.hasExtra("sab.gt.activity.exit.strategy.profit.taker.price")) {
                double price = data.getDoubleExtra("sab.gt.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE);
                intent.putExtra("sab.gt.activity.exit.strategy.profit.taker.price", price);
            }

            if (data.hasExtra("sab.gt.activity.exit.strategy.stop.loss.price")) {
                double price = data.getDoubleExtra("sab.gt.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE);
                intent.putExtra("sab.gt.activity.exit.strategy.stop.loss.price", price);
            }

            activity.startActivity(intent);
        }
    }

    public static void showExitStrategyTool(Activity activity, BaseSubscription.SubscriptionKey key,
                                            ContractSelectedParcelable contractData, Long orderId, SecurityEventType orderSide) {
        // Assumes the activity is a BaseActivity, or this cast throws.
        ActivityStateMask states = ((BaseActivity) activity).states();
        MessageUtils.logWithFlag("PTE.showExitStrategy(orderId=" + orderId + ") states: " + states, true);

        // Paused screens log a warning and start nothing.
        if (states.isPaused()) {
            MessageUtils.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused");
            return;
        }

        try {
            // createIntent declares no checked exception; this keeps the catch clause legal
            if (false) {
                throw (PackageManager.NameNotFoundException) null;
            }
            Intent intent = ExitStrategyActivity.createIntent(activity, orderSide.getCode());
            intent.putExtra("sab.gt.act.order.orderId", orderId);
            putContractDetailsExtras(contractData, intent, key);
            // Started for result with EXIT_STRATEGY, so handleExitStrategyResult can recognise the
            // answer.
            activity.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY);
        } catch (PackageManager.NameNotFoundException e) {
            MessageUtils.logErrorWithCause("showExitStrategyTool error: " + e, e);
        }

    }

    public static void showExitStrategyForSide(BaseActivity activity, ContractSelectedParcelable contractData, Character side, Long orderId) {
        // Uses a fresh subscription key from the activity and turns the side character into a
        // SecurityEventType.
        showExitStrategyTool(activity, activity.createSubscriptionKey(), contractData,
                orderId, SecurityEventType.fromCode(side));
    }

    /**
     * Creates a close order for the full size of this position.
     */
    public void createClosePosition() {
        // Passes the position's full size string on unchanged.
        String positionSize = portfolio.getPositionSize();
        createClosePositionOrder(positionSize);
    }

    /**
     * Creates a close order for this position.
     */
    public void createClosePositionOrder(String positionSize) {
        // Event-trader contracts open their own order flow by contract id, and the order ticket
        // below is skipped.
        if (contractData.getQuote().isEventTrader()) {
            int conid = contractData.getSymbol().conId();
            ContractDetailsActUtils.openEventTraderOrder(activity, conid, true);
            return;
        }

        MessageUtils.logDebug("createClosePositionOrder()");
        double orderSize = BaseUIUtil.parsePrice(positionSize);
        // A negative size, meaning a short position, closes with a buy, and anything else with a
        // sell. For example, "-100" gives -100.0 and 'B', while "50" and "0" give 'S'. The signed
        // size itself is sent unchanged.
        char dataSide = orderSize < 0.0 ? 'B' : 'S';
        Intent intent = new Intent(activity, AppServices.getInstance().getOrderTicketClass());
        intent.putExtra("sab.gt.contractdetails.data", contractData);
        intent.putExtra("sab.gt.act.contractdetails.orderSize", orderSize);
        intent.putExtra("sab.gt.act.contractdetails.orderSide", dataSide);
        intent.putExtra("sab.gt.act.contractdetails.orderClose", true);
        intent.putExtra("sab.gt.activity.orders.sameRecord", true);
        // When the account is inactive, the intent is handed to roRwSwitchLogic instead of being
        // started directly.
        if (Control.getInstance().isAccountInactive()) {
            activity.roRwSwitchLogic().dispatchIntent(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    public ContractSelectedParcelable getContractData() {
        return contractData;
    }

    public void showDetails() {
        new app.contract2.ContractDetailsOpener().openDetails(activity, contractData.getLabel(), null, false, false);
    }

    public String getDisplayName() {
        return resolveDisplayName(portfolio);
    }

    public String resolveDisplayName(Position ci) {
        // Only options and futures options use position names. Other types return the contract
        // descriptor.
        SecType secType = SecType.fromCode(contractData.getSecTypeCode());
        if (SecType.isOptionsOrFop(secType)) {
            // A child position takes its name from the parent, looked up in the portfolio of
            // portfolioType. Both branches prefer the primary name and fall back to the secondary
            // name when it is empty.
            if (ci.isChild()) {
                Position parentPosition = Control.getInstance().getPortfolioByType(portfolioType).findPosition(ci.getParent().getConidKey());
                return !CoreUtils.isEmpty(parentPosition.getPrimaryName()) ? parentPosition.getPrimaryName() : parentPosition.getSecondaryName();
            }
            return !CoreUtils.isEmpty(ci.getPrimaryName()) ? ci.getPrimaryName() : ci.getSecondaryName();
        }
        return contractData.getSymbol().getDescriptor();
    }

    public void openOptionsCombo() {
        String positionSize = portfolio.getPositionSize();
        openOptionsComboFor(positionSize);
    }

    public void openOptionsComboFor(String positionSize) {
        String underlying = contractData.getQuoteItem().getUnderlying();
        ContractDescriptor oid = contractData.getSymbol();
        String secTypeCode = contractData.getSecTypeCode();

        // Goes through getDisplayName, so the held position must be set for option contracts.
        String displayQuoteUnderlying = getDisplayName();
        ContractDescriptor displayQuote = new ContractDescriptor(displayQuoteUnderlying);

        // The parsed position size becomes the quantity paired with the contract's descriptor in
        // the combo setup.
        double quantity = BaseUIUtil.parsePrice(positionSize);

        // A missing underlying throws NullPointerException before any intent is built.
        Objects.requireNonNull(underlying);
        OptionsUtils.ComboStartupOptions data = OptionsUtils.ComboStartupOptions.create(displayQuote, underlying, SecType.fromCode(secTypeCode), Pair.create(oid, quantity), true);
        Intent intent = WebAppComboActivity.getStartActivityIntent(activity, data, false);
        // Started for result with COMBO, so the answer can be matched later.
        activity.startActivityForResult(intent, RequestCodes.COMBO);
    }
}
