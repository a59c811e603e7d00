/*
 * Shows a bottom-sheet preview of an exit strategy before it is submitted, with the submit button
 * handing control back to the owning activity's onSubmitPressed. showSubscription fills the dialog
 * from the activity's subscription. It binds the profit-taker and stop-loss sections from their
 * attach states, shows or hides the directed-exchange notice, then calls populateSummary to
 * rebuild the label/value rows. The dialog reads the subscription's position order, parent order
 * rules and record, and changes none of them.
 */
package trading.activity.orders;

import account.AllocationDataHolder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.compat.AndroidResources;

import app.contract2.ContractDescription2;
import app.contract2.SecType;

import control.Record;
import control.SecurityEventType;

import text.CoreUtils;

import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import app.shared.activity.orders.AttachOrderState;
import app.shared.activity.orders.OrderFieldsSource;
import app.shared.persistent.AppConfig;
import app.shared.ui.WrappingBottomSheetDialog;
import app.shared.util.BaseUIUtil;

import utils.MessageUtils;

import sab.gt.app.R;

public class ExitStrategyPreviewDialog extends WrappingBottomSheetDialog {
    @SuppressLint("InflateParams")
    public ExitStrategyPreviewDialog(ExitStrategyActivity context) {
        // setupBottomSheet must run after setContentView, because it walks up from the content
        // view to its grandparent, and that parent chain exists only once the view has been
        // installed in the dialog.
        super(context);
        setOwnerActivity(context);
        View contentView = getLayoutInflater().inflate(R.layout.exit_strategy_preview, null);

        rootView = contentView;

        ((Button) contentView.findViewById(R.id.submit_button)).setOnClickListener(v -> onSubmitClicked(context, v));

        setContentView(contentView);

        setupBottomSheet(contentView);

        // The optical-bounds layout mode is applied only for left-to-right layouts; right-to-left
        // layouts keep the default mode.
        if (!BaseUIUtil.isRtlLayout()) {
            ((ViewGroup) contentView.findViewById(R.id.layout_holder)).setLayoutMode(ViewGroup.LAYOUT_MODE_OPTICAL_BOUNDS);
        }
    }

    public final View rootView;

    /**
     * The content view's grandparent is the container the BottomSheetBehavior is taken from.
     * Setting the peek height to the full display height makes the collapsed sheet as tall as the
     * screen.
     */
    private void setupBottomSheet(View contentView) {
        View parent = (View) contentView.getParent().getParent();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);

        behavior.setPeekHeight(BaseUIUtil.getDisplayMetricsFor(contentView.getContext()).heightPixels);
    }

    /**
     * Static, so the click listener needs only the activity; submission is handled entirely by the
     * activity.
     */
    public static void onSubmitClicked(ExitStrategyActivity context, View view) {
        context.onSubmitPressed();
    }

    /**
     * Hides the section and returns early when the order is not attached. Otherwise one of four
     * templates is picked by limit versus stop and profit versus loss. Its {attachType}, {price}
     * and {amount} placeholders are replaced with bold HTML, and the result is rendered with
     * Html.fromHtml. For example, an attached limit profit order priced "105.00" uses the
     * limit-as-profit template with {price} becoming <b>105.00</b>.
     */
    public final void bindAttachmentSection(int resId, AttachOrderState state) {
        View profitSection = findViewById(resId);

        boolean profitVisible = state.isAttached();

        BaseUIUtil.setVisibleOrGone(profitSection, profitVisible);

        if (!profitVisible) {
            return;
        }

        boolean isProfitTaker = state.isProfitTaker();
        String price = state.getPriceText();
        String amount = state.getAmount();
        boolean limit = state.isLimitOrder();
        boolean profit = state.isProfitOrder();

        Spanned profitDescription =
                Html.fromHtml((limit ? (profit ? AndroidResources.getString(R.string.ATTACH_LIMIT_ORDER_AS_PROFIT_DESCRIPTION) : AndroidResources.getString(R.string.ATTACH_LIMIT_ORDER_AS_LOSS_DESCRIPTION)) : (profit ? AndroidResources.getString(R.string.ATTACH_STOP_ORDER_AS_PROFIT_DESCRIPTION) : AndroidResources.getString(R.string.ATTACH_STOP_ORDER_AS_LOSS_DESCRIPTION))).replace("{attachType}", "<b>" + (isProfitTaker ? AndroidResources.getString(R.string.PROFIT_TAKER) : AndroidResources.getString(R.string.STOP_LOSS)) + "</b>").replace("{price}", "<b>" + price + "</b>").replace("{amount}", "<b>" + amount + "</b>"));

        TextView descriptionView = (TextView) profitSection.findViewById(R.id.description);

        descriptionView.setText(profitDescription);

        ImageView icon = (ImageView) profitSection.findViewById(R.id.icon);
        // Inverse tick colors swap which icon each leg gets and rotate it 180 degrees: the profit
        // taker then shows the sell icon, and otherwise the buy icon.
        final boolean inverseColors = AppConfig.instance.isInverseTicksColor();
        int buyIconId = 2131231119;
        int sellIconId = 2131231120;

        if (inverseColors) {
            icon.setImageResource(isProfitTaker ? sellIconId : buyIconId);
            icon.setRotation(180);
        } else {
            icon.setImageResource(!isProfitTaker ? sellIconId : buyIconId);
        }
    }

    /**
     * Clears the list and rebuilds it in a fixed order: symbol, quantity, order type, an optional
     * profit-taker limit price, an optional stop-loss stop price, then time in force and
     * outside-RTH. The last two are always GTC and No, not values read from the order.
     */
    public final void populateSummary(ExitStrategySubscription subscription) {
        OrderFieldsSource data = subscription.getPositionOrder();
        OrderRulesResponse rulesResponse = subscription.getParentRules();
        String accountId = AllocationDataHolder.findAccountOrPlaceholder(data.getAccount()).getName();
        TextView accountText = rootView.findViewById(R.id.accountValue);

        accountText.setText(accountId);

        AttachOrderState profitTaker = subscription.getProfitTakerState();
        AttachOrderState stopLoss = subscription.getStopLossState();
        ViewGroup list = (LinearLayout) rootView.findViewById(R.id.list);

        list.removeAllViews();

        SecurityEventType side = SecurityEventType.fromLabel(CoreUtils.toText(data.side()));
        SecType secType = SecType.fromCode(subscription.getRecord().getSecType());
        Number quantity = data.getQuantity();
        // A missing quantity is formatted as zero.
        double rawQty = 0;

        if (quantity != null) {
            rawQty = quantity.doubleValue();
        }

        // Without order rules, fraction support and display rule are passed as null and the
        // quantity unit as an empty string.
        String fractionSupport = rulesResponse != null ? rulesResponse.getFractionSupport() : null;
        String amountString = OrderRulesResponse.formatAmount(rawQty, false, fractionSupport, secType, rulesResponse != null ? rulesResponse.getQuantityUnit() : "", MessageUtils.boolOrDefault(data.isFractional(), false), side.getCode(), false, rulesResponse != null ? rulesResponse.getDisplayRule() : null);
        boolean profitTakerAttached = profitTaker.isAttached();
        boolean stopLossAttached = stopLoss.isAttached();
        // Both legs attached gives Bracket; only the profit taker gives Limit; every other case,
        // including no attached leg, gives Stop.
        String type = profitTakerAttached ? (stopLossAttached ? AndroidResources.getString(R.string.BRACKET) : OrderTypeToken.LIMIT.getDisplayName()) : OrderTypeToken.STOP.getDisplayName();
        Record record = subscription.getRecord();
        String symbol = ContractDescription2.describeRecord(record);
        List<Pair<String, String>> config = new ArrayList<>();

        config.add(new Pair<>(AndroidResources.getString(R.string.SYMBOL), symbol));
        config.add(new Pair<>(AndroidResources.getString(R.string.QUANTITY), amountString));
        config.add(new Pair<>(AndroidResources.getString(R.string.ORDER_TYPE_2), type));

        if (profitTakerAttached) {
            String targetPrice = profitTaker.getPriceText();
            config.add(new Pair<>(AndroidResources.getString(R.string.PROFIT_TAKER_LIMIT_PRICE), targetPrice));
        }

        if (stopLossAttached) {
            String stopPrice = stopLoss.getPriceText();

            config.add(new Pair<>(AndroidResources.getString(R.string.STOP_LOSS_STOP_PRICE), stopPrice));
        }

        config.add(new Pair<>(AndroidResources.getString(R.string.TIME_IN_FORCE), TimeInForce.GTC.getDisplayName()));
        config.add(new Pair<>(AndroidResources.getString(R.string.OUTSIDE_RTH), AndroidResources.getString(R.string.NO)));

        LayoutInflater inflater = getLayoutInflater();

        // Each row is inflated without attaching it to the list, so the explicit addView below
        // adds exactly one row per pair.
        for (Pair<String, String> skip : config) {
            View entry = inflater.inflate(R.layout.exit_strategy_preview_label_value, list, false);
            TextView label = (TextView) entry.findViewById(R.id.label);

            label.setText(skip.first);

            TextView value = (TextView) entry.findViewById(R.id.value);

            value.setText(skip.second);

            list.addView(entry);
        }
    }

    public void showSubscription(ExitStrategyActivity context, Bundle savedInstanceState) {
        ExitStrategySubscription subscription = context.getSubscription();

        bindAttachmentSection(R.id.profit_taker, subscription.getProfitTakerState());
        bindAttachmentSection(R.id.stop_loss, subscription.getStopLossState());

        View directedPanel = rootView.findViewById(R.id.directed_exchange_panel);
        TextView directedText = rootView.findViewById(R.id.directed_exchange_text);
        Record record = subscription.getRecord();
        String directedExchange = record.getDirectedExchange();

        // The direct-routed notice appears only for a non-empty directed exchange, with a suffix
        // chosen by the record's overnight-trading flag.
        if (CoreUtils.isNotEmpty(directedExchange)) {
            directedPanel.setVisibility(View.VISIBLE);
            directedText.setText(AndroidResources.getFormattedString(R.string.THIS_IS_A_DIRECT_ROUTED_ORDER, BaseUIUtil.appendSuffix(directedExchange, record.isOvernightTrading())));
        } else {
            directedPanel.setVisibility(View.GONE);
        }

        populateSummary(subscription);
    }
}
