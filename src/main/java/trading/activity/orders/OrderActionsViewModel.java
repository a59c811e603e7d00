/*
 * Drives the row of post-trade order action buttons. It inflates the button layout from a
 * ViewStub, maps each OrderAction to its button, and decides for each order whether a button is
 * shown, shown but disabled, or gone. Callers register click listeners first, then call
 * updateActions with the order model and contracts. The availability methods build (action,
 * availability) pairs, and applyAvailabilities writes visibility and activated state onto the
 * buttons. Only when something changed are all button widths re-equalized to fit availableWidth.
 * Disabled buttons stay visible but activated, and OnClickHintListener turns their clicks into a
 * hint popup instead of the real action.
 */
package trading.activity.orders;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.method.TransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import account.Account;

import app.alerts.AlertsUtility;


import app.compat.AndroidResources;

import app.contract2.SecType;

import control.Control;
import control.Record;
import control.SecurityEventType;

import orders.OrderDisplayModel;
import orders.OrderType;
import orders.OrderTypeToken;

import text.CoreUtils;
import text.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import kotlin.Triple;

import sab.gt.activity.orders.posttrade.PostTradeExitStrategyUtil;
import sab.gt.app.R;
import app.trader.shared.options.OptionsUtils;
import sab.gt.shared.orders.OrderStatus;
import app.shared.recurringinvestment.RecurringInvestmentManager;
import app.shared.util.BaseUIUtil;
import app.shared.util.ContractUiUtils;

import utils.MessageUtils;

public class OrderActionsViewModel {

    /**
     * One key per action button; buildActionTriples binds each value to a view in the inflated
     * layout, so actionViews holds an entry for every value.
     */
    public enum OrderAction {
        EXIT_STRATEGY,
        MODIFY_ORDER,
        CANCEL_ORDER,
        CREATE_ALERT,
        DUPLICATE_ORDER,
        OPPOSITE_ORDER,
        RECURRING_INVESTMENT,
        OPTION_WIZARD,
        OPTION_CHAIN
    }

    /**
     * Each state pairs a view visibility with an activated flag. UNAVAILABLE differs from
     * AVAILABLE only by the activated flag, which OnClickHintListener reads to show a hint instead
     * of running the action. HIDDEN removes the button from layout with View.GONE.
     */
    public enum OrderActionAvailability {

        AVAILABLE(View.VISIBLE, false),
        UNAVAILABLE(View.VISIBLE, true),
        HIDDEN(View.GONE, false);

        private final int m_visibility;
        private final boolean m_isActivated;

        OrderActionAvailability(final int visibility, final boolean isActivated) {
            m_visibility = visibility;
            m_isActivated = isActivated;
        }

        public static boolean isActivated(OrderActionAvailability availability) {
            return availability.m_isActivated;
        }

        public static int getVisibility(OrderActionAvailability availability) {
            return availability.m_visibility;
        }
    }

    public final Logger logger;
    /**
     * Filled once in the constructor with one button per OrderAction, and read by every
     * availability, listener and width method.
     */
    public final EnumMap<OrderAction, TextView> actionViews;
    /**
     * Starts empty and holds the plain listener from setActionClickListener, so
     * setClickListenerWithHint can later rewrap it with a hint.
     */
    public final EnumMap<OrderAction, View.OnClickListener> actionListeners;
    public final ViewGroup buttonContainer;
    /**
     * Width the equalized buttons must fit into, compared against measured text widths in pixels;
     * a single-line width above it switches equalizeButtonWidths to two-line mode.
     */
    public final int availableWidth;
    /**
     * Last exit-strategy log message, kept so that identical messages from repeated updates are
     * logged only once.
     */
    public String lastExitStrategyMessage;

    /**
     * The stub is inflated here, so a given ViewStub can serve only one instance. buttonContainer
     * must be assigned before buildActionTriples runs, because that method looks up every button
     * inside it. The icon resource in each triple is used only within buildActionTriples.
     */
    public OrderActionsViewModel(ViewStub viewStub, int availableWidth, Logger logger) {
        this.logger = logger;
        viewStub.setLayoutResource(R.layout.post_trade_exp_order_actions);
        buttonContainer = (ViewGroup) viewStub.inflate();
        actionViews = new EnumMap<>(OrderAction.class);
        actionListeners = new EnumMap<>(OrderAction.class);

        List<Triple<OrderAction, Button, Integer>> actions = buildActionTriples();
        for (Triple<OrderAction, Button, Integer> entry : actions) {
            actionViews.put(entry.getFirst(), entry.getSecond());
        }

        this.availableWidth = availableWidth;
    }

    public View getActionView(OrderAction action) {
        return actionViews.get(action);
    }

    /**
     * Stores the raw listener and installs it wrapped with no hint. Until a hint is supplied, a
     * click on an activated button does nothing, because showHintPopup returns early when the hint
     * is null.
     */
    public void setActionClickListener(OrderAction action, View.OnClickListener listener) {
        actionListeners.put(action, listener);
        TextView textView = actionViews.get(action);
        textView.setOnClickListener(new OnClickHintListener(listener, null));
    }

    /**
     * Runs the order-based actions first and the option actions second. Each group is applied
     * separately and may trigger its own width equalization.
     */
    public void updateActions(OrderDisplayModel model, Record contract, Record underContract) {
        updateAllAvailabilities(model, contract);
        updateOptionActions(contract, underContract);
    }

    public void updateAllAvailabilities(OrderDisplayModel model, Record contract) {
        // Pre-sized to the enum size. Seven pairs are added: cancel/modify and duplicate/opposite
        // come in twos. They are applied in one pass, so this group re-measures the buttons at
        // most once.
        List<Pair<OrderAction, OrderActionAvailability>> availabilities = new ArrayList<>(OrderAction.values().length);

        availabilities.add(exitStrategyAvailability(model, contract));
        availabilities.addAll(cancelAndModifyAvailability(model));
        availabilities.add(createAlertAvailability(model, contract));
        availabilities.addAll(duplicateAndOppositeAvailability(model, contract));
        availabilities.add(recurringInvestmentAvailability(contract));

        applyAvailabilities(availabilities);
    }

    public void updateOptionActions(Record contract, Record underContract) {
        // The option wizard and option chain buttons depend only on the contract and its
        // underlying, not on the order.
        List<Pair<OrderAction, OrderActionAvailability>> availabilities = new ArrayList<>();

        availabilities.add(tortaRexAvailability(contract, underContract));
        availabilities.add(optionChainAvailability(contract, underContract));

        applyAvailabilities(availabilities);
    }

    /**
     * Rewraps the listener stored by setActionClickListener with the given hint, so that call must
     * come first for the action; the stored listener is the delegate for non-activated clicks. A
     * null hint makes activated clicks do nothing.
     */
    public void setClickListenerWithHint(OrderAction action, Integer hintResId) {
        View.OnClickListener listener = actionListeners.get(action);
        TextView textView = actionViews.get(action);
        textView.setOnClickListener(new OnClickHintListener(listener, hintResId));
    }

    public void applyAvailabilities(Iterable<Pair<OrderAction, OrderActionAvailability>> availabilities) {
        boolean needsRelayout = false;
        for (Pair<OrderAction, OrderActionAvailability> pair : availabilities) {
            // Uses |= rather than || so that every pair is still applied after one reports a
            // change; equalizeButtonWidths then runs once if any button changed.
            needsRelayout |= applyAvailability(pair.first, pair.second);
        }

        if (needsRelayout) {
            equalizeButtonWidths();
        }
    }

    /**
     * Returns true only when visibility or activated state actually changed, which tells the
     * caller the widths must be recomputed.
     */
    public boolean applyAvailability(OrderAction action, OrderActionAvailability availability) {
        View view = actionViews.get(action);
        // skip re-layout if we don't need to change anything
        if (view.getVisibility() == OrderActionAvailability.getVisibility(availability) &&
                view.isActivated() == OrderActionAvailability.isActivated(availability)) {
            return false;
        }

        view.setVisibility(OrderActionAvailability.getVisibility(availability));
        view.setActivated(OrderActionAvailability.isActivated(availability));
        return true;
    }

    public Pair<OrderAction, OrderActionAvailability> exitStrategyAvailability(OrderDisplayModel model, Record contract) {
        // Reads the order state, parent flag, order type, display size and hidden flag from the
        // model. A missing parent flag counts as false and a missing hidden flag as true. Symbol
        // rules that are not an OrderType give a null order type.
        String orderState = CoreUtils.toText(model.getReference());
        boolean isParentOrder = MessageUtils.boolOrDefault(model.isParentOrder(), false);
        OrderTypeToken orderType = (model.getSymbolRules() instanceof OrderType) ?
                ((OrderType) model.getSymbolRules()).getOrderType() : null;
        Number displaySize = (Number) model.getDisplaySize();
        boolean isHidden = MessageUtils.boolOrDefault(model.isHidden(), true);

        // PostTradeExitStrategyUtil decides the availability, title and hint resource. A non-null
        // title is logged as the tool being hidden.
        PostTradeExperienceFragment.OrderActionItem exitStrategyAvailability =
                PostTradeExitStrategyUtil.buildExitStrategyAvailability(orderState, isParentOrder, orderType, contract, displaySize, isHidden);

        final String title = exitStrategyAvailability.getTitle();
        final OrderActionAvailability availability = exitStrategyAvailability.getAvailability();
        final Integer hintResId = exitStrategyAvailability.getResId();
        // Only the UNAVAILABLE case rewires the click listener, attaching the hint that is shown
        // when the activated button is tapped.
        if (availability == OrderActionAvailability.UNAVAILABLE) {
            setClickListenerWithHint(OrderAction.EXIT_STRATEGY, hintResId);
        }

        String logMsg = (title == null) ?
                "exit strategy tool not-hidden" :
                "exit strategy tool hidden: " + title;
        // Log only when the message changes
        if (!CoreUtils.stringsEqual(logMsg, lastExitStrategyMessage)) {
            MessageUtils.logWarning(logMsg);
            lastExitStrategyMessage = logMsg;
        }
        return new Pair<>(OrderAction.EXIT_STRATEGY, availability);
    }

    public Pair<OrderAction, OrderActionAvailability> recurringInvestmentAvailability(Record contract) {
        // Shown only when the contract supports recurring investment and the current account is
        // eligible; this button is never shown disabled.
        boolean shouldShow = contract.supportsRecurringInvestment() &&
                RecurringInvestmentManager.getInstance().isCurrentAccountEligible();
        return new Pair<>(
                OrderAction.RECURRING_INVESTMENT, shouldShow ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    public Pair<OrderAction, OrderActionAvailability> tortaRexAvailability(Record contract, Record underContract) {
        // Needs both the cached TortaRex flag and a tradable option on the contract or its
        // underlying; otherwise the button is hidden.
        boolean shouldShow = Control.getInstance().getCacheManager().isTortaRexEnabled() &&
                isOptionTradable(contract, underContract);
        return new Pair<>(
                OrderAction.OPTION_WIZARD, shouldShow ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    public Pair<OrderAction, OrderActionAvailability> optionChainAvailability(Record contract, Record underContract) {
        boolean shouldShow = isOptionTradable(contract, underContract);
        return new Pair<>(
                OrderAction.OPTION_CHAIN, shouldShow ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    /**
     * Example: an option contract that cannot itself trade options falls through to the
     * underlying, so it is tradable only if the underlying can trade options. A non-option
     * contract that cannot trade options returns false without looking at the underlying.
     */
    public boolean isOptionTradable(Record contract, Record underContract) {
        // Options can be traded on the contract itself
        if (ContractUiUtils.canTradeOptions(contract)) {
            return true;
        }

        // Otherwise options and option-like contracts depend on the underlying contract
        SecType type = contract.getContractType();
        boolean isOptions = SecType.isOptionsOrFop(type);
        if ((isOptions || OptionsUtils.isOptionContract(contract))) {
            return ContractUiUtils.canTradeOptions(underContract);
        }

        return false;
    }

    public Pair<OrderAction, OrderActionAvailability> createAlertAvailability(OrderDisplayModel model, Record contract) {
        // The account comes from the model's allocation. A null contract yields a null type and a
        // false crypto flag, which leaves the type check to decide.
        Account account = (Account) model.getAllocation();

        SecType type = (contract != null) ?
                contract.getContractType() : null;
        boolean isCrypto = (contract != null && contract.isCrypto());

        // All three checks must hold. Crypto contracts never get the alert action.
        boolean shouldShowAlert =
                AlertsUtility.isAlertAllowed(account) &&
                        !SecType.isNullOrUnknown(type) &&
                        !isCrypto;

        return new Pair<>(
                OrderAction.CREATE_ALERT, shouldShowAlert ? OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN);
    }

    public Collection<Pair<OrderAction, OrderActionAvailability>> cancelAndModifyAvailability(OrderDisplayModel model) {
        String orderStatus = CoreUtils.toText(model.getReference());
        // Cancel and modify always share one availability, derived from the order's status text.
        // They are both available or both hidden, never disabled.
        OrderActionAvailability availability = OrderStatus.cancellationAllowed(orderStatus) ?
                OrderActionAvailability.AVAILABLE : OrderActionAvailability.HIDDEN;

        return Arrays.asList(
                new Pair<>(OrderAction.CANCEL_ORDER, availability),
                new Pair<>(OrderAction.MODIFY_ORDER, availability));
    }


    /**
     * Both actions are hidden unless canShowExitStrategy accepts the side, model and type.
     * Otherwise a parent order disables whichever action would place a sell. A parent BUY gives
     * duplicate AVAILABLE and opposite (SELL) UNAVAILABLE. A parent SELL gives duplicate
     * UNAVAILABLE and opposite (BUY) AVAILABLE. Non-parent orders get both actions available.
     */
    public Collection<Pair<OrderAction, OrderActionAvailability>> duplicateAndOppositeAvailability(
            OrderDisplayModel model,
            Record contract) {

        OrderActionAvailability duplicateAvailability;
        OrderActionAvailability oppositeAvailability;
        Integer hintResId = null;

        boolean isParentOrder = MessageUtils.boolOrDefault(model.isParentOrder(), false);

        SecType type = (contract != null) ?
                contract.getContractType() : null;

        String sideText = CoreUtils.toText(model.getSide());
        SecurityEventType side = SecurityEventType.fromLabel(sideText);

        if (PostTradeExitStrategyUtil.canShowExitStrategy(side, model, type)) {
            duplicateAvailability =
                    (isParentOrder && side.isSell()) ?
                        OrderActionAvailability.UNAVAILABLE :
                        OrderActionAvailability.AVAILABLE;


            SecurityEventType oppositeSide = side.getOpposite();
            // A side with no opposite is logged and treated as if the opposite were BUY, so the
            // opposite availability is still computed.
            if (oppositeSide == null) {
                MessageUtils.logError("orderSide=" + side + " is invalid to get oppositeSide. It should not happen. Fallback to BUY.");
                oppositeSide = SecurityEventType.BUY;
            }

            oppositeAvailability =
                    (isParentOrder && oppositeSide.isSell()) ?
                            OrderActionAvailability.UNAVAILABLE :
                            OrderActionAvailability.AVAILABLE;

            if (oppositeAvailability == OrderActionAvailability.UNAVAILABLE) {
                hintResId = R.string.OPPOSITE_ORDER_CASH_QTY_ORDER_DISABLED;
            }

            // Rewires the opposite button every time this branch runs: with the disabled hint when
            // it is unavailable, and with a null hint otherwise.
            setClickListenerWithHint(OrderAction.OPPOSITE_ORDER, hintResId);
        }
        else {
            duplicateAvailability = OrderActionAvailability.HIDDEN;
            oppositeAvailability = OrderActionAvailability.HIDDEN;
        }

        return Arrays.asList(
                new Pair<>(OrderAction.DUPLICATE_ORDER, duplicateAvailability),
                new Pair<>(OrderAction.OPPOSITE_ORDER, oppositeAvailability));
    }


    /** Equalizes the widths of the action buttons by adjusting their fixed widths based
     * on calculations of the text widths. Will take Transformation-Methods into account.
     *
     * In case the calculated widths would take up more space than there is available,
     * the buttons are allowed to wrap onto two lines.
     * */
    public void equalizeButtonWidths() {
        // Takes every button, gone ones included. The measuring helpers skip GONE buttons, but the
        // resulting width is set on all of them.
        Collection<TextView> actionsToEqualize = actionViews.values();

        int maxSingleLineWidth = maxVisibleTextWidth(availableWidth, actionsToEqualize);
        int lineCount = 1;
        int requiredWidth = maxSingleLineWidth;
        // Example: with availableWidth 300 and a widest single-line label of 340, the width
        // becomes the widest half-label from maxWordWidth, say 180, on two lines.
        if (requiredWidth > availableWidth) {
            // Too many actions. Include wrapping
            requiredWidth = maxWordWidth(actionsToEqualize);
            lineCount = 2;
        }

        // A negative width means no button was visible, since both helpers start from -1.
        if (requiredWidth < 0) {
            return;
        }
        // Update all text actions
        for (TextView action : actionsToEqualize) {
            // A button already at the target width also keeps its current line count.
            if (action.getWidth() != requiredWidth) {
                action.setWidth(requiredWidth);
                action.setLines(lineCount);
            }
        }
    }

    /**
     * Measures each visible button's displayed text, after any TransformationMethod, plus
     * horizontal padding. It stops as soon as one button exceeds availableWidth, so the result is
     * then only known to be too wide, which is all equalizeButtonWidths checks. Returns -1 when no
     * button is visible.
     */
    public int maxVisibleTextWidth(int availableWidth, Iterable<TextView> buttons) {
        int widestButton = -1;
        for (TextView button : buttons) {
            // Skip invisible buttons, they don't get rendered and would result in a wrong width
            if (button.getVisibility() == View.GONE)  continue;

            TransformationMethod transformationMethod = button.getTransformationMethod();
            CharSequence buttonText = ((transformationMethod != null) ?
                    transformationMethod.getTransformation(button.getText(), button) : button.getText());
            String buttonString = buttonText.toString();
            int requiredWidth = (int) button.getPaint().measureText(buttonString);
            requiredWidth += button.getPaddingLeft() + button.getPaddingRight();
            widestButton = Math.max(widestButton, requiredWidth);
            // Exit early if we know the result is going to be too big
            if (widestButton > availableWidth) break;
        }
        return widestButton;
    }

    /**
     * Splits each visible label with BaseUIUtil.splitTextInHalf and returns the widest piece plus
     * padding, which is the width needed when every label wraps onto two lines. Returns -1 when no
     * button is visible.
     */
    public int maxWordWidth(Iterable<TextView> buttons) {
        int widestButton = -1;
        for (TextView button : buttons) {
            // Skip invisible buttons, they don't get rendered and would result in a wrong width
            if (button.getVisibility() == View.GONE)  continue;

            TransformationMethod transformationMethod = button.getTransformationMethod();
            CharSequence buttonText = ((transformationMethod != null) ?
                    transformationMethod.getTransformation(button.getText(), button) : button.getText());
            String buttonString = buttonText.toString();

            List<String> buttonWords = BaseUIUtil.splitTextInHalf(buttonString);
            for (String word : buttonWords) {
                int requiredWidth = (int) button.getPaint().measureText(word);
                requiredWidth += button.getPaddingLeft() + button.getPaddingRight();
                widestButton = Math.max(widestButton, requiredWidth);
            }
        }
        return widestButton;
    }

    /**
     * Fades a badge as it moves across the action view with the given id. Returns 1 before the
     * view, 0 past it, and a linear value in between. A missing view logs an error and keeps the
     * badge fully opaque.
     */
    public float computeNewBadgeAlpha(int badgeX, int orderActionViewId, View textBadge) {
        float newBadgeAlpha;
        View orderActionView = buttonContainer.findViewById(orderActionViewId);
        if (orderActionView == null) {
            newBadgeAlpha = 1f;
            logger.err("OrderActionViewModel.computeNewBadgeAlpha: orderActionView with id " + orderActionViewId + " was not found");
        } else {
            int orderActionViewStart = orderActionView.getLeft();
            int orderActionViewEnd = orderActionView.getRight();
            boolean isRtlLayout = BaseUIUtil.isRtlLayout();
            int orderActionViewWidth = orderActionViewEnd - orderActionViewStart;

            // Right-to-left compares the badge's left edge. With the view spanning 100 to 300,
            // badgeX 250 gives (250 - 100) / 200 = 0.75.
            if (isRtlLayout) {
                if (badgeX > orderActionViewEnd) {
                    newBadgeAlpha = 1f;

                } else if (badgeX < orderActionViewStart) {
                    newBadgeAlpha = 0f;

                } else {
                    int lineWidth = badgeX - orderActionViewStart;
                    newBadgeAlpha = (float) lineWidth / orderActionViewWidth;
                }
            } else {

                // Left-to-right uses the badge's right edge. With the view spanning 100 to 300, a
                // badge at 150 that is 50 wide ends at 200, giving (300 - 200) / 200 = 0.5.
                int badgeEndX = badgeX + textBadge.getMeasuredWidth();

                if (badgeEndX < orderActionViewStart) {
                    newBadgeAlpha = 1f;

                } else if (badgeEndX > orderActionViewEnd) {
                    newBadgeAlpha = 0f;

                } else {
                    int lineWidth = orderActionViewEnd - badgeEndX;
                    newBadgeAlpha = (float) lineWidth / orderActionViewWidth;
                }
            }
        }
        return newBadgeAlpha;
    }

    // Shows a hint popup for activated (unavailable) actions, otherwise delegates the click
    public static class OnClickHintListener implements View.OnClickListener {

        /**
         * The real action, run for clicks on views that are not activated.
         */
        public final View.OnClickListener delegate;
        /**
         * String resource shown for activated views; when it is null, those clicks do nothing.
         */
        public final Integer hintResId;

        public OnClickHintListener(final View.OnClickListener delegate, Integer hintResId){
            this.delegate = delegate;
            this.hintResId = hintResId;
        }

        @Override
        public void onClick(final View v) {
            // The activated flag is set by applyAvailability for UNAVAILABLE actions.
            if (v.isActivated()) {
                showHintPopup(v);
            } else {

                delegate.onClick(v);
            }
        }

        public void showHintPopup(View anchorView){
            if (hintResId == null) return;
            PopupWindow popup = new PopupWindow(
                    anchorView.getContext(),
                    null,
                    R.attr.popupMenuStyle);

            popup.setFocusable(true);

            TextView textView = (TextView) LayoutInflater.from(anchorView.getContext()).inflate(R.layout.hint_popup, null);
            textView.setText(hintResId);

            popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setContentView(textView);

            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            // Check for overlapping with bottom navigation bar
            int ItemStartY = location[1];
            int ItemEndY = ItemStartY + anchorView.getHeight();
            int sWithoutBottomNavBar = BaseUIUtil.getScreenHeight(anchorView.getContext());
            // Despite its name, this is the space between the anchor's bottom edge and the screen
            // height from BaseUIUtil.getScreenHeight.
            int bottomNavBarHeight = sWithoutBottomNavBar - ItemEndY;
            int bottomNavThreshold = 300;

            // Less than 300 of space below the anchor places the popup above it instead of
            // dropping it down.
            if (bottomNavBarHeight < bottomNavThreshold) {
                // Hint is set above the actualActionItem
                Point size = new Point();
                anchorView.getDisplay().getRealSize(size);
                // With bottom gravity, the y offset counts up from the display's bottom, so the
                // real height minus the anchor's top puts the popup's bottom edge at the anchor's
                // top.
                popup.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.START, location[0], size.y - ItemStartY);
            } else {
                // Hint is set below the actionItem
                popup.showAsDropDown(anchorView);
            }
        }
    }

    /**
     * Looks up each button inside buttonContainer and pairs it with its icon. actionViews is an
     * EnumMap, so later iteration follows enum order, not the order of this list.
     */
    public List<Triple<OrderAction, Button, Integer>> buildActionTriples() {
        List<Triple<OrderAction, Button, Integer>> list = new ArrayList<>();
        list.add(new Triple<>(OrderAction.EXIT_STRATEGY, buttonContainer.findViewById(R.id.exit_strategy_btn), R.drawable.ic_exit_strategy));
        list.add(new Triple<>(OrderAction.MODIFY_ORDER, buttonContainer.findViewById(R.id.modify_order_button), R.drawable.ic_impact_edit));
        list.add(new Triple<>(OrderAction.CANCEL_ORDER, buttonContainer.findViewById(R.id.cancel_btn), R.drawable.ic_cancel));
        list.add(new Triple<>(OrderAction.CREATE_ALERT, buttonContainer.findViewById(R.id.create_aler_btn), R.drawable.ic_create_alert));
        list.add(new Triple<>(OrderAction.DUPLICATE_ORDER, buttonContainer.findViewById(R.id.duplicate_order_btn), R.drawable.ic_duplicate));
        list.add(new Triple<>(OrderAction.OPPOSITE_ORDER, buttonContainer.findViewById(R.id.opposite_order_btn), R.drawable.ic_opposite));
        list.add(new Triple<>(OrderAction.OPTION_WIZARD, buttonContainer.findViewById(R.id.option_wizard_btn), R.drawable.options_wizard));
        list.add(new Triple<>(OrderAction.OPTION_CHAIN, buttonContainer.findViewById(R.id.option_chain_btn), R.drawable.icon_opchain));
        list.add(new Triple<>(OrderAction.RECURRING_INVESTMENT, buttonContainer.findViewById(R.id.recurring_investment_btn), R.drawable.ic_recurring_investments));

        int drawableSize = AndroidResources.getDimensionPixels(R.dimen.post_trade_button_drawable_size);
        int drawablePaddingBottom = AndroidResources.getDimensionPixels(R.dimen.post_trade_button_bottom_inset);

        // size the icons and place them above the button text
        for (var actionIconResIdTriple : list) {
            var button = actionIconResIdTriple.getSecond();
            var layerDrawable = new LayerDrawable(new Drawable[]{
                    AppCompatResources.getDrawable(buttonContainer.getContext(), actionIconResIdTriple.getThird()),
            });
            layerDrawable.setLayerHeight(0, drawableSize);
            layerDrawable.setLayerWidth(0, drawableSize);
            layerDrawable.setLayerInsetBottom(0, drawablePaddingBottom);
            // Intrinsic bounds take the layer's forced size, so every button's icon has the same
            // dimensions.
            button.setCompoundDrawablesWithIntrinsicBounds(null, layerDrawable, null, null);
        }

        return list;
    }
}
