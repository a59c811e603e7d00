/*
 * Runs an order-entry price wheel that formats and parses prices through a PriceRule. When a
 * market data Record is given, it also shows that record's bid, ask and last prices in an info
 * panel above the wheel. The first PriceWheelViewHolder created subscribes a single
 * ControlProvider to the record. Each update formats the prices and hands them to
 * PriceInfoHandler, which redraws the panel 100 ms later. The same update relabels every item view
 * in the wheel. Taps on parts of the panel are turned into labels or order type changes before
 * they reach onViewClicked, and onDismiss removes the subscription.
 */
package app.shared.ui.component;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.ControlProvider;
import control.Price;
import control.PriceRule;
import control.Record;

import text.CoreUtils;

import res.DimenRes;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import orders.OrderType;
import orders.OrderTypeToken;

import app.shared.activity.orders.OrderEditableField;
import app.shared.activity.orders.OrderSideProvider;
import app.shared.activity.orders.OrderUtils;

import sab.gt.shared.activity.wheeleditor.PriceWheelTextViewContainer;

import app.shared.util.BaseUIUtil;
import app.shared.util.DismissCallback;

import app.compat.AndroidResources;

import utils.MessageUtils;

import app.flags.IntFlags;
import app.flags.MarketDataField;

/**
 * Price wheel controller for the dropdown. Shows the bid, ask and last prices
 * of the record above the wheel.
 */
public class PriceWheelController2 extends ScaledAxisFormatter implements DismissCallback {
    private static final String PLACEHOLDER_TEXT = AndroidResources.getString(StringIds2.placeholder);
    /**
     * Market data fields the wheel listener requests through getConnection.
     */
    private static final IntFlags DEFAULT_PRICE_RANGE = new IntFlags(
            MarketDataField.FieldId4,
            MarketDataField.FieldId6,
            MarketDataField.FieldId93);
    private final boolean showClearButton;
    private final OrderSideProvider orderHandler;
    private final PriceRule priceRules;
    private final OrderEditableField valueHolder;
    /**
     * Source of the bid, ask and label strings; when null, neither the info panel nor a
     * subscription is set up.
     */
    private final Record record;
    /**
     * Null when there is no record; its one user, PriceWheelViewHolder, checks for null before
     * subscribing.
     */
    private final PriceInfoHandler labels;
    /**
     * Set by the first wheel holder that subscribes. It blocks later holders from subscribing
     * again and is passed to unsubscribe in onDismiss.
     */
    private ControlProvider wheelListener;

    /**
     * Hides the hint layout, and hides the whole info container when there is no record. The info
     * handler is built only when a record exists; its hints depend on the field's pending change
     * and the order side.
     */
    public PriceWheelController2(
            ViewGroup container,
            double scale,
            PriceRule rule,
            Record record,
            boolean showMarker,
            OrderSideProvider orderType,
            OrderEditableField field,
            boolean showClearButton) {
        super(container, scale, showMarker);
        this.orderHandler = orderType;
        this.valueHolder = field;
        this.priceRules = rule;
        this.record = record;
        // Despite the name, this is the wheel root view, which the handler keeps as rootView and
        // widens on refresh.
        View editButton = container.findViewById(ViewIds.priceWheelRoot);
        View contentContainer = container.findViewById(ViewIds.priceInfoContainer);
        contentContainer.findViewById(ViewIds.bidBidHintLayout).setVisibility(View.GONE);
        boolean hasRecord = hasRecord();
        contentContainer.setVisibility(hasRecord ? View.VISIBLE : View.GONE);
        this.labels = !hasRecord ? null : new PriceInfoHandler(
                contentContainer,
                editButton,
                showMarker,
                field.hasPendingChange(),
                orderType.side()
        );
        this.showClearButton = showClearButton;
    }

    /**
     * The reset label reaches the wheel only when the clear button is enabled; otherwise null is
     * passed.
     */
    @Override
    public WheelView createWheel(View.OnClickListener onClick, String bReset) {
        return new PriceWheelViewHolder(getWheelContainer(), onClick, (showClearButton ?
                bReset :
                null));
    }

    /**
     * Selecting the placeholder shown for a missing price is logged instead of applied.
     */
    @Override
    public void applyText(String selectedValue) {
        if (!CoreUtils.stringsEqual(selectedValue, PLACEHOLDER_TEXT)) {
            super.applyText(selectedValue);
        } else {
            MessageUtils.logInfo("PriceWheelConrollerForDropDown.onItemClicked ignored " + selectedValue);
        }
    }

    /**
     * Every other value is multiplied by the axis scale before the price rule formats it.
     */
    @Override
    public String formatValue(double val) {
        // Double.MIN_VALUE stands for "no price"
        return val != Double.MIN_VALUE ?
                OrderUtils.formatPrice(getScale() * val, priceRules) :
                PriceRule.NONE_TOKEN;
    }

    /**
     * Maps the none token to PriceRule.MIN_PRICE. Otherwise it prefers the price rule's parser and
     * falls back to the base parser when that returns null. A result the rule treats as the max
     * price yields null.
     */
    @Override
    public Double parseDouble(String str) {
        if (PriceRule.isNoneToken(str)) {
            return PriceRule.MIN_PRICE;
        }
        Price price = priceRules.parsePrice(str);
        double priceVal = price != null ?
                price.getValue() :
                super.parseDouble(str);
        if (PriceRule.isMaxPrice(priceVal)) return null;
        return priceVal;
    }

    /**
     * Removes the record subscription; before any holder has subscribed, wheelListener is null and
     * nothing happens.
     */
    @Override
    public void onDismiss() {
        if (record != null && wheelListener != null) {
            record.unsubscribe(wheelListener);
        }
    }

    /**
     * Switches the order to mid price; called when the pending-change hint or the sell marker is
     * tapped.
     */
    private void submitOrderType() {
        orderHandler.onOrderUpdated(new OrderType(OrderTypeToken.MIDPRICE.getKey()), true);
    }

    public boolean hasRecord() {
        return record != null;
    }

    /**
     * A rule that allows fractions opens the wheel down to -1,000,000. A rule that allows
     * negatives starts at 0, and any other rule starts one step above zero.
     */
    @Override
    public WheelAdapter[] createWheels(PriceLadder priceLadder) {
        // the lowest selectable price depends on the price rule
        double min0 = priceRules.isFractionAllowed() ?
                -1.0E6 :
                (priceRules.isAllowNegative() ? 0D : priceLadder.getStep());
        // Works on a copy so the caller's ladder keeps its own minimum; the copy starts without
        // presets.
        PriceLadder custom = priceLadder.copy().setMinValue(min0);
        // A last price below the new minimum is raised to it, so the wheel opens inside its range.
        if (priceLadder.getLastPrice() < min0) {
            custom.setLastPrice(min0);
        }
        return super.createWheels(custom);
    }
    /**
     * Holds the info panel views and redraws them on the looper of the thread that created it.
     * updateTexts only stores the newest texts and schedules refreshRunnable, which reads whatever
     * was stored last when it runs.
     */
    private  class PriceInfoHandler extends Handler {
        private final View editButton;

        private final View sellPanel;
        private final View askPanel;
        private final View bidPanel;
        private final View bidHint;
        private final View sellMarker;
        private final View hintView;
        /**
         * The wheel root passed in as editButton; it is stretched to full width on each refresh.
         */
        private final View rootView;
        private final TextView bidValue;
        private final TextView askValue;
        private final TextView lastValue;
        private final TextView bidTitle;
        private final TextView askTitle;
        private final TextView lastTitle;
        private final TextView bidLabel;
        private final TextView askLabel;
        private final TextView lastLabel;
        private final TextView bidMarker;
        private String bidText;
        private String askText;
        private String lastText;
        private String hintText;

        /**
         * The value TextViews start hidden and the labels start empty until the first refresh. The
         * titles are upper-cased resource strings.
         */
        private PriceInfoHandler(
                View container,
                View editButton,
                boolean showBidMarker,
                boolean hasPendingChange,
                char side) {
            this.rootView = editButton;
            bidPanel = container.findViewById(ViewIds.bidPanel);
            askPanel = container.findViewById(ViewIds.askPanel);
            sellPanel = container.findViewById(ViewIds.sellPanel);
            this.editButton = container.findViewById(ViewIds.editButton);
            bidLabel = container.findViewById(ViewIds.bidLabel);
            askLabel = container.findViewById(ViewIds.offerLabel);
            lastLabel = container.findViewById(ViewIds.lastLabel);
            bidMarker = container.findViewById(ViewIds.bidMarker);
            bidHint = container.findViewById(ViewIds.bidHint);
            sellMarker = container.findViewById(ViewIds.sellMarker);
            bidTitle = container.findViewById(ViewIds.bidTitle);
            askTitle = container.findViewById(ViewIds.offerTitle);
            lastTitle = container.findViewById(ViewIds.lastTitle);
            bidValue = container.findViewById(ViewIds.bidValue);
            askValue = container.findViewById(ViewIds.askValue);
            lastValue = container.findViewById(ViewIds.lastValue);
            if (bidValue != null) bidValue.setVisibility(View.GONE);
            if (askValue != null) askValue.setVisibility(View.GONE);
            if (lastValue != null) lastValue.setVisibility(View.GONE);

            bidTitle.setText(AndroidResources.getString(StringIds2.bidTitle).toUpperCase());
            askTitle.setText(AndroidResources.getString(StringIds2.askTitle).toUpperCase());
            lastTitle.setText(AndroidResources.getString(StringIds2.lastTitle).toUpperCase());
            hintView = container.findViewById(ViewIds.bidBidHintLayout);
            bidLabel.setText("");
            askLabel.setText("");
            lastLabel.setText("");

            // Maps a tapped panel to the label that onViewClicked receives: bidPanel to bidLabel,
            // sellPanel to askLabel and askPanel to lastLabel. Taps on the hint or sell marker
            // switch to mid price and pass null. Other views, such as bidMarker and the container,
            // pass through unchanged.
            View.OnClickListener onEditClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == bidPanel) {
                        v = bidLabel;
                    } else if (v == sellPanel) {
                        v = askLabel;
                    } else if (v == askPanel) {
                        v = lastLabel;
                    } else if (v == bidHint || v == sellMarker) {
                        submitOrderType();
                        v = null;
                    }
                    onViewClicked(v);
                }
            };
            bidPanel.setOnClickListener(onEditClick);
            sellPanel.setOnClickListener(onEditClick);
            askPanel.setOnClickListener(onEditClick);
            bidMarker.setOnClickListener(onEditClick);
            bidHint.setOnClickListener(onEditClick);
            sellMarker.setOnClickListener(onEditClick);
            BaseUIUtil.setVisibleOrGone(bidMarker, showBidMarker);
            // A pending-change hint shows only for its own order side: 'B' for bidHint and 'S' for
            // sellMarker.
            BaseUIUtil.setVisibleOrGone(bidHint, hasPendingChange && side == 'B');
            BaseUIUtil.setVisibleOrGone(sellMarker, hasPendingChange && side == 'S');
            container.setOnClickListener(onEditClick);
            // The edit button is shown and given a listener only when the field supports editing.
            boolean editing = valueHolder.isEditingSupported();
            BaseUIUtil.setVisibleOrGone(this.editButton, editing);
            if (editing) {
                this.editButton.setOnClickListener(PriceInfoHandler.this::onEditClicked);
            }
        }

        /**
         * Clears the field value and switches the order to market before forwarding the click.
         */
        private void onEditClicked(View v) {
            valueHolder.setValue(null);
            orderHandler.onOrderUpdated(new OrderType(OrderTypeToken.MARKET.getKey()), false);
            onViewClicked(v);
        }

        /**
         * Updates that arrive within 100 ms each post their own refresh, and every refresh shows
         * the latest stored texts.
         */
        private void updateTexts(String bidText, String askText, String lastText, String hintText) {
            this.bidText = bidText;
            this.askText = askText;
            this.lastText = lastText;
            this.hintText = hintText;
            postDelayed(refreshRunnable, 100);
        }

        /**
         * Blank bid or ask text shows the placeholder. The last price appears only when bid, ask
         * and last are all present and last differs from both; for example, bid 1.20, ask 1.25 and
         * last 1.25 shows the placeholder.
         */
        private final Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (CoreUtils.isNotBlank(bidText)) {
                    bidLabel.setText(bidText);
                } else {
                    bidLabel.setText(PLACEHOLDER_TEXT);
                    if (lastValue != null)  lastValue.setVisibility(View.GONE);
                }
                if (CoreUtils.isNotBlank(askText)) {
                    askLabel.setText(askText);
                } else {
                    askLabel.setText(PLACEHOLDER_TEXT);
                    if (bidValue != null) bidValue.setVisibility(View.GONE);
                }
                if (CoreUtils.isNotBlank(lastText) && CoreUtils.isNotBlank(bidText) && CoreUtils.isNotBlank(askText)) {
                    lastLabel.setText(CoreUtils.stringsEqual(lastText, askText) ||
                            CoreUtils.stringsEqual(lastText, bidText) ?
                            PLACEHOLDER_TEXT :
                            lastText);
                } else {
                    lastLabel.setText(PLACEHOLDER_TEXT);
                    if (askValue != null) askValue.setVisibility(View.GONE);
                }
                // Each value view gets the marker text only under its own condition on which texts
                // are present.
                if (bidValue != null && CoreUtils.isNotBlank(askText)) {
                    PriceWheelTextViewContainer.setMarker(hintText, bidValue);
                }
                if (askValue != null
                        && CoreUtils.isNotBlank(lastText)
                        && CoreUtils.isNotBlank(bidText)
                        && CoreUtils.isNotBlank(askText)) {
                    PriceWheelTextViewContainer.setMarker(hintText, askValue);
                }
                if (lastValue != null && CoreUtils.isNotBlank(bidText)) {
                    PriceWheelTextViewContainer.setMarker(hintText, lastValue);
                }
                // The hint layout hidden in the controller constructor becomes visible at the
                // first refresh.
                if (hintView.getVisibility() != View.VISIBLE) {
                    hintView.setVisibility(View.VISIBLE);
                }
                rootView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        };
    }

    /**
     * Wheel view whose items show the record's price labels next to each value.
     */
    private final class PriceWheelViewHolder extends SelectionWheelView {

        private final String textValue;

        public PriceWheelViewHolder(
                ViewGroup addContainer,
                View.OnClickListener clearBtn,
                String text) {
            super(addContainer, clearBtn, text);
            textValue = text;
            // Only the first holder subscribes, and only when a record exists; later holders reuse
            // the listener already stored.
            if (labels != null && wheelListener == null) {
                wheelListener = new ControlProvider() {
                    @Override
                    public IntFlags getConnection() {
                        return DEFAULT_PRICE_RANGE;
                    }

                    @Override
                    public void onRecord(Record record) {
                        // Bid, ask and label come from the controller's record, while the marker
                        // text comes from the record passed in. A blank label becomes the
                        // placeholder rather than null.
                        String bidText = formatPrice(PriceWheelController2.this.record.getBid());
                        String askText = formatPrice(PriceWheelController2.this.record.getAsk());
                        String lastText = CoreUtils.isNotBlank(PriceWheelController2.this.record.getLabel()) ?
                                formatPrice(PriceWheelController2.this.record.getLabel()) :
                                PLACEHOLDER_TEXT;

                        String hintText = record.getMarkerText();

                        labels.updateTexts(bidText, askText, lastText, hintText);
                        // Item views are relabelled through a post to the container. Every child
                        // must be a PriceWheelTextViewContainer, as createItemView makes them, or
                        // the cast throws.
                        LinearLayout container = getContainer();
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < container.getChildCount(); i++) {
                                    PriceWheelTextViewContainer priceView =
                                            (PriceWheelTextViewContainer) container.getChildAt(i);
                                    priceView.setLabels(
                                            bidText,
                                            askText,
                                            lastText,
                                            textValue,
                                            hintText);
                                }
                            }
                        });
                    }
                };
                // Subscribes only after the listener is stored in wheelListener, so onDismiss can
                // remove it.
                PriceWheelController2.this.record.subscribe(wheelListener);
            }
        }

        /**
         * Returns null unless CoreUtils.isNotBlank reports true for the input. Text that cannot be
         * parsed falls back to Double.MAX_VALUE before formatting.
         */
        private String formatPrice(String priceStr) {
            String priceValue = null;
            if (CoreUtils.isNotBlank(priceStr)) {
                priceValue = formatValue(parseOrDefault(
                        priceStr,
                        Double.MAX_VALUE)).trim();
            }
            return priceValue;
        }

        /**
         * Items start with only the holder's text; price labels arrive with the first record
         * update.
         */
        @Override
        public WheelView.ItemViewHolder createItemView(LayoutInflater inflater) {
            PriceWheelTextViewContainer container = (PriceWheelTextViewContainer)
                    inflater.inflate(LayoutIds.priceWheelTextView, null, false);
            container.setLabels(null, null, null, textValue, null);
            return new WheelView.ItemViewHolder(container.getInputView(), container);
        }

        /**
         * Applies the price wheel text size after the base dimensions load, and sets the highlight
         * resource to 0.
         */
        @Override
        public void loadDimensions(Resources resources) {
            super.loadDimensions(resources);
            setWheelTextSize(AndroidResources.getDimensionPixels(DimenRes.priceWheelTextSize));
            setHighlightRes(0);
        }
    }
}
