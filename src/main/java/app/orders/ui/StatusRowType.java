/*
 * Order-row column whose cells show a status color, subtitle with date, indentation, and either a
 * title alone or the order's name, price label and prices. BaseStatusHolder binds what the holders
 * share: status color, subtitle, order text, side-colored description and gap. StatusRowHolder
 * adds name and prices, and in a layout style with config columns hides those views and binds only
 * title, status, subtitle and gap. createCell builds one holder per row view with the column's
 * layout style.
 */
package app.orders.ui;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.contract2.ContractDescriptor;
import app.tablemodel.ListItem;
import colors.ColorPalette;
import orders.OrderRecord2;
import orders.list.OrderRow;
import res.ColorIds;
import res.StringIds2;
import res.ViewIds;
import sab.gt.shared.activity.jaltavio.StatusView;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.table.AdjustableTextView;
import app.shared.ui.table.ColoredTextCell;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ColumnWidthProvider;
import app.shared.ui.table.FixedColumnTextView;
import app.shared.ui.table.LayoutType;
import app.shared.ui.table.PriceFormat;
import app.shared.util.BaseUIUtil;
import app.shared.util.ThemeUtils;
import text.CoreUtils;
import utils.TextSpanUtils;

public class StatusRowType extends Column {
    public final LayoutType.LAYOUT_STYLE layoutStyle;

    /**
     * The style given here is passed to every cell that createCell builds.
     */
    public StatusRowType(LayoutType.LAYOUT_STYLE layoutStyle) {
        super(100, 3, -1, new String[] { "" });
        this.layoutStyle = layoutStyle;
    }
    @Override
    public ColumnBase createCell(View view) {
        return new StatusRowHolder(view, layoutStyle);
    }

    public static class StatusRowHolder extends BaseStatusHolder {
        public LayoutType.LAYOUT_STYLE layoutStyle;
        public final TextView dateView;
        public final TextView nameView;
        public final AdjustableTextView pricesView;
        public final TextView quantityView;
        public final TextView titleView;
        public final TextView detailView;

        public StatusRowHolder(View view, LayoutType.LAYOUT_STYLE animateStyle) {
            super(view);
            layoutStyle = animateStyle;
            // None of these lookups is null-checked, and the config-column branch and the
            // description setup dereference several of them, so the row layout must contain all of
            // these ids.
            this.dateView = view.findViewById(ViewIds.orderDate);
            this.nameView = view.findViewById(ViewIds.orderName);
            this.pricesView = view.findViewById(ViewIds.orderPrices);
            this.quantityView = view.findViewById(ViewIds.orderPriceLabel);
            this.titleView = view.findViewById(ViewIds.orderTitle);
            this.detailView = view.findViewById(ViewIds.orderDetail);
            // Config-column layouts keep only title, status, subtitle, date and gap, so the price
            // row, name and detail are hidden once here and never shown again by updateValue.
            if(layoutStyle.containsConfigColumns()) {
                this.pricesView.setVisibility(View.GONE);
                this.quantityView.setVisibility(View.GONE);
                this.nameView.setVisibility(View.GONE);
                view.findViewById(ViewIds.orderPriceRow).setVisibility(View.GONE);
                this.detailView.setVisibility(View.GONE);
                this.titleView.setTextColor(BaseUIUtil.getViewThemeColor(view, ColorIds.configTitleText));
            }
            // The description view keeps its current text size, takes the full field width, and
            // measures against its parent when that parent supplies column widths.
            FixedColumnTextView descriptionView = view.findViewById(ViewIds.orderDescription);
            descriptionView.textSize(descriptionView.getTextSize());
            descriptionView.fieldWidthPercentage(100);
            ViewParent parent = descriptionView.getParent();
            if(parent instanceof ColumnWidthProvider) {
                descriptionView.mesurableParent(((ColumnWidthProvider) parent));
            }
        }
        @Override
        public void updateValue(ListItem value_) {
            OrderRow orderRow = (OrderRow) value_;
            // In config-column style the base binding is skipped, so order text and description
            // are not set.
            if(layoutStyle.containsConfigColumns()) {
                titleView.setText(orderRow.getTitleText());
                bindStatus(orderRow);
                bindSubtitle(orderRow);
                this.gapHolder.bindGap(orderRow);
                return;
            }
            // The rest of this method reads the order without a null check, so rows bound here
            // must carry an order.
            super.updateValue(value_);
            nameView.setText(orderRow.getNameText());
            OrderRecord2 order = orderRow.getOrder();
            ContractDescriptor descriptor = order.parseInstrumentKey();
            // Two prices are shown only when the instrument key parses and has a price pair; a
            // null descriptor falls back to a single price.
            boolean twoPrices = descriptor != null && descriptor.hasPricePair();
            if(twoPrices) {
                StringBuilder labelBuilder = new StringBuilder(AndroidResources.getString(StringIds2.firstPriceLabel)).append("/")
                        .append(AndroidResources.getString(StringIds2.secondPriceLabel)).append(":");
                quantityView.setText(labelBuilder.toString());
            } else {
                quantityView.setText(AndroidResources.getString(StringIds2.priceLabel));
            }
            // Example: a first price of "1.25" and an empty second price give "1.25/--"; with one
            // price the text is that of getPrice.
            StringBuilder prices = new StringBuilder();
            if(twoPrices) {
                String firstPrice = order.getPrimaryPrice();
                String secondPrice = order.getSecondaryPrice();
                prices.append(CoreUtils.isEmpty(firstPrice) ? "--" : firstPrice);
                prices.append("/");
                prices.append(CoreUtils.isEmpty(secondPrice) ? "--" : secondPrice);
            } else {
                prices.append(CoreUtils.toText(order.getPrice()));
            }
            boolean highlighted = order.isHighlighted();
            // The pip count comes from the assembled price text and the order's priority, and is
            // set before either coloring branch.
            int pips = PriceFormat.pipsCount(prices.toString(), order.getPriority());
            pricesView.pips(pips);
            // Highlighted orders get the theme's highlighted text and background colors; others
            // are colored by applyPriceColor from the order's color code and keep the default
            // background.
            if(highlighted) {
                pricesView.setTextColor(BaseUIUtil.getThemeColor(getContext(), ColorIds.highlightedPriceText));
                pricesView.setText(prices.toString());
            } else {
                BaseUIUtil.applyPriceColor(order.getColorCode(), prices.toString(), pricesView, getDefaultColor());
            }
            int background = highlighted ? BaseUIUtil.getThemeColor(getContext(), ColorIds.highlightedPriceBackground) : getDefaultBackground();
            pricesView.setBackgroundColor(background);
        }

        @Override
        public void bindSubtitle(OrderRow orderRow) {
            // The date view is shown, shrunk to fit statusWidth, only for non-empty date text, and
            // is removed from layout otherwise.
            setLabel(orderRow.getSubtitleLabel());
            String date = OrderUtils.formatOrderDate(orderRow);
            if(CoreUtils.isNotEmpty(date)) {
                dateView.setText(date);
                BaseUIUtil.fitTextToWidth(dateView, date, statusWidth);
                dateView.setVisibility(View.VISIBLE);
            } else {
                dateView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shared holder base; statusWidth is computed once per holder from the display width.
     */
    public static abstract class BaseStatusHolder extends ColoredTextCell {
        public final StatusView statusView;
        public final GapCell gapHolder;
        public final int statusWidth;
        public BaseStatusHolder(View view) {
            super(view, ViewIds.orderHeader, ViewIds.orderSubtitle, ViewIds.orderDescription, 90);
            this.statusView = view.findViewById(ViewIds.orderStatus);
            this.gapHolder = new GapCell(view);
            statusWidth = computeStatusWidth(view);
        }

        @Override
        public void updateValue(ListItem value_) {
            // Non-order items leave the cell as it was last bound.
            if(!(value_ instanceof OrderRow)) {
                return;
            }
            OrderRow orderRow = (OrderRow) value_;
            bindStatus(orderRow);
            bindSubtitle(orderRow);
            OrderRecord2 order = orderRow.getOrder();
            CharSequence orderText = BaseUIUtil.getOrderText(getContext(), order);
            // Empty order text hides the subtitle line altogether.
            if(CoreUtils.isNotEmpty(orderText)) {
                setSubtitleVisibility(View.VISIBLE);
                setSubtitle(orderText);
            } else {
                setSubtitleVisibility(View.GONE);
            }
            // A null description shows as empty text; its color follows the order's side code, so
            // the order must be non-null here.
            String description = orderRow.getDescription() != null ? orderRow.getDescription() : "";
            TextView descriptionView = getTextView();
            descriptionView.setText(description);
            descriptionView.setTextColor(TextSpanUtils.getSideColor(order.getSideCode(), descriptionView.getContext()));
            this.gapHolder.bindGap(orderRow);
        }

        public abstract void bindSubtitle(OrderRow orderRow);

        public int computeStatusWidth(View view) {
            // Example: a display 1080 px wide gives 972; the cast truncates any fraction.
            return (int) (BaseUIUtil.getDisplayMetricsFor(view.getContext()).widthPixels * 0.9);
        }

        public void bindStatus(OrderRow orderRow) {
            int typeCode_ = orderRow.getTypeCode();
            // The type color is blended with a factor of 0.2 only in dark mode and only for
            // pre-submitted orders; the order is read only when dark mode is on, and must then be
            // non-null.
            if(ThemeUtils.isDarkMode(getContext()) && CoreUtils.stringsEqual(orderRow.getOrder().getStatusFilter(), OrderStatus.PRE_SUBMITTED.getId())) {
                typeCode_ = ColorPalette.blend(typeCode_, 0.2d);
            }
            getStatusView().applyColor(typeCode_, true);
        }

        public StatusView getStatusView() {
            return statusView;
        }
    }
}
