/*
 * Defines a single table column whose cells render one order list row each. A row shows a status
 * icon, an indentation gap, the symbol and connector lines, a grouping line for linked orders,
 * currency details and extra order text. It also shows an attached-order type icon, a time or
 * date, a fill summary and a description. The column creates one OrderRowViewHolder per cell view.
 * The holder finds its views once in its constructor, and updateValue rewrites them from the row's
 * OrderRecord2 on each bind. The time parser, the display formats and the GMT calendar are static
 * and shared by all holders.
 */
package app.activity.portfolio;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import app.compat.AndroidResources;

import control.SecurityEventType;

import app.flags.MarketDataField;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import orders.list.OrderRow;

import orders.OrderLinkFlags;
import orders.OrderRecord2;

import trading.activity.orders.AttachedOrderType;
import trading.activity.orders.OrderUiHelper;
import sab.gt.app.R;
import app.shared.activity.orders.OrderUtils;
import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

import text.CoreUtils;

import app.orders.ui.GapCell;

import utils.MessageUtils;
import utils.TextSpanUtils;

public class OrderListColumn extends Column implements WidthsProvider {

    public OrderListColumn() {
        // The column's only header label is an empty string.
        super(100, 3, -1, new String[]{""});
    }

    @Override
    public Integer[] getWidths() {
        // The column requests only market data field FieldId0.
        return new Integer[]{MarketDataField.FieldId0};
    }

    @Override
    public ColumnBase createCell(final View view) {
        // Each cell view gets its own holder; the holder does all the per-row work in updateValue.
        return new OrderRowViewHolder(view);
    }

    /**
     * Holds the looked-up views of one order row so that updateValue can update them without
     * searching the view tree again.
     */
    public static class OrderRowViewHolder extends ColumnBase {
        public static final SimpleDateFormat timeParser;
        static {
            // Parses order times written as two-digit year, month, day, hour, minute and second,
            // 12 characters in all, read in GMT; this is why updateValue parses only strings of
            // length 12.
            timeParser = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
                {
                    setTimeZone(TimeZone.getTimeZone("GMT"));
                }
            };
        }
        /**
         * Date text shown when the order is not from today: a month abbreviation and a day number
         * in the device locale.
         */
        public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        /**
         * Short time text in the default locale, shown for orders from today.
         */
        public static final DateFormat timeFormat = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        public final ImageView statusIcon;
        public final ImageView typeIcon;
        public final View childGap;
        public final TextView descriptionText;
        public final TextView addInfoText;
        public final TextView timeText;
        public final TextView priceText;
        public final TextView symbolText;
        public final TextView detailsText;

        public final int primaryTextColor;
        public final View groupingLine;
        public final View connectorTop;
        public final View connectorBottom;
        public final View connectorLevel1;
        public final View connectorLevel2;
        public final View separator;
        public final TextView extPosHolder;

        public OrderRowViewHolder(final View view) {
            super(view);
            statusIcon = view.findViewById(R.id.view_status);
            typeIcon = view.findViewById(R.id.attached_order_type_icon);
            childGap = view.findViewById(R.id.child_order_gap);
            symbolText = BaseUIUtil.findTextView(view, R.id.text_symbol);
            detailsText = BaseUIUtil.findTextView(view, R.id.text_contract_details);
            addInfoText = BaseUIUtil.findTextView(view, R.id.text_add_info);
            timeText = BaseUIUtil.findTextView(view, R.id.text_time);
            descriptionText = BaseUIUtil.findTextView(view, R.id.text_description);
            priceText = BaseUIUtil.findTextView(view, R.id.text_filled_last_price);
            primaryTextColor = BaseUIUtil.getViewThemeColor(view, R.attr.primary_text);
            extPosHolder = BaseUIUtil.findTextView(view, R.id.ext_pos_holder);
            groupingLine = view.findViewById(R.id.grouping_line);
            connectorTop = view.findViewById(R.id.status_icon_connector_top);
            connectorBottom = view.findViewById(R.id.status_icon_connector_bottom);
            connectorLevel1 = view.findViewById(R.id.connector_level_1);
            connectorLevel2 = view.findViewById(R.id.connector_level_2);
            separator = view.findViewById(R.id.separator);
            // The top connector is rounded at its bottom corners and the bottom connector at its
            // top corners, both with the oca connector radius. The shapes are set once here;
            // updateValue only toggles the connectors' visibility.
            connectorTop.setBackground(new MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setBottomLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_connector_line_radius))
                            .setBottomRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_connector_line_radius))
                            .build()));

            connectorBottom.setBackground(new MaterialShapeDrawable(
                    ShapeAppearanceModel.builder()
                            .setTopLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_connector_line_radius))
                            .setTopRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_connector_line_radius))
                            .build()));
        }

        @Override
        public void updateValue(final ListItem listItem) {
            OrderRow row = (OrderRow) listItem;
            OrderRecord2 order = row.getOrder();
            // A row with no order returns at once and leaves every view as it was last bound.
            if (order == null) {
                return;
            }
            OrderUiHelper.applyStatusIcon(statusIcon, row.getOrderNumber());
            // A position of 0 hides the gap. Any other position sizes the gap width through
            // GapCell.scale from the base child-order gap dimension, then shows it.
            int position = row.getPosition();
            if (position == 0) {
                childGap.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams lp = childGap.getLayoutParams();
                lp.width = GapCell.scale(position, AndroidResources.getDimensionPixels(R.dimen.portfolio_orders_child_order_gap));
                childGap.setLayoutParams(lp);
                childGap.setVisibility(View.VISIBLE);
            }
            symbolText.setText(OrderUiHelper.getRowDisplayName(row));

            // The connector lines are computed for this row's position.
            final OrderLinkFlags linkedOrder = order.getLinkedOrder();
            // The connectors are computed for the row's position (as CompactOrderRowColumn does); when
            // there is no link all four are hidden.
            final OrderLinkFlags.ConnectorLineVisibilityInfo linkForRow = linkedOrder != null ? linkedOrder.computeConnectorVisibility(position) : null;
            BaseUIUtil.setVisibleOrGone(connectorLevel1, linkForRow != null && linkForRow.getShowConnectorLevel1());
            BaseUIUtil.setVisibleOrGone(connectorLevel2, linkForRow != null && linkForRow.getShowConnectorLevel2());
            BaseUIUtil.setVisibleOrGone(connectorTop, linkForRow != null && linkForRow.getShowStatusIconConnectorTop());
            BaseUIUtil.setVisibleOrGone(connectorBottom, linkForRow != null && linkForRow.getShowStatusIconConnectorBottom());

            // Only records that isOcoRecord accepts show the grouping line. Its tint comes from
            // getOcoGroupColor for the order's override id.
            final boolean isGroupingLineVisible = OrderUiHelper.isOcoRecord(order);
            BaseUIUtil.setVisibleOrGone(groupingLine, isGroupingLineVisible);
            if (isGroupingLineVisible) {
                ShapeAppearanceModel.Builder builder = ShapeAppearanceModel.builder();
                // Only the last order of its group gets rounded bottom corners and the vertical
                // margin. Every other grouped row gets square corners and a bottom margin of 0,
                // which also resets values left by a recycled view.
                int marginBottom = 0;
                if (linkedOrder != null && linkedOrder.isLastOrderInGroup()) {
                    builder.setBottomLeftCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_grouping_line_radius));
                    builder.setBottomRightCorner(CornerFamily.ROUNDED, AndroidResources.getDimensionWithSystemFallback(R.dimen.oca_grouping_line_radius));
                    marginBottom = AndroidResources.getDimensionPixels(R.dimen.oca_grouping_line_vertical_margin);
                }
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) groupingLine.getLayoutParams();
                lp.bottomMargin = marginBottom;
                groupingLine.setLayoutParams(lp);

                // A new drawable is made on each bind because the corner shape depends on the row.
                groupingLine.setBackground(new MaterialShapeDrawable(builder.build()));
                groupingLine.setBackgroundTintList(ColorStateList.valueOf(
                        OrderUiHelper.getOcoGroupColor(order.getOverrideId(), groupingLine.getContext())));
            }

            ViewGroup.MarginLayoutParams sp = (ViewGroup.MarginLayoutParams) separator.getLayoutParams();
            // Nested linked orders indent the separator by the symbol start margin plus the icon
            // size. All other rows, including those without a link, start the separator at 0.
            sp.setMarginStart(linkedOrder != null && linkedOrder.isNested() ?
                    AndroidResources.getDimensionPixels(R.dimen.portfolio_orders_symbol_margin_start) +
                            AndroidResources.getDimensionPixels(R.dimen.portfolio_orders_icon_size) : 0);

            // The currency details view is hidden when the resolved text is blank and shown
            // otherwise.
            String details = OrderUtils.resolveOrderCurrency(row);
            if (CoreUtils.isNotBlank(details)) {
                detailsText.setText(details);
                detailsText.setVisibility(View.VISIBLE);
            } else {
                detailsText.setVisibility(View.GONE);
            }

            addInfoText.setText(BaseUIUtil.bidiWrapDefault(BaseUIUtil.getOrderText(getViewContext(), order)));
            BaseUIUtil.setStatusText(extPosHolder, order.getPlatform());

            AttachedOrderType type = order.getAttachedOrderType();
            // The icon image changes only when a type exists. With no type the view is gone, so a
            // stale image is never seen.
            if (type != null) {
                typeIcon.setImageResource(type.getIconResId());
            }
            BaseUIUtil.setVisibleOrGone(typeIcon, type != null);

            // date and time stay empty unless the order time is exactly 12 characters long and
            // parses. Other lengths and parse failures are logged, and then the time view keeps
            // its previous text.
            Date parsedTime = null;
            String date = "";
            String time = "";
            String timeText = order.getOrderTime();
            if (CoreUtils.isNotBlank(timeText)) {
                int len = timeText.length();
                if (len == 12) {
                    try {
                        parsedTime = timeParser.parse(timeText);
                        date = dateFormat.format(parsedTime);
                        time = timeFormat.format(parsedTime);
                    } catch (ParseException e) {
                        MessageUtils.logError("unable to parse order time '" + timeText + "'");
                    }
                } else {
                    MessageUtils.logError("unsupported order time len=" + len);
                }
            }

            if (parsedTime != null) {
                // utcCalendar is a static shared by all holders, so setTime overwrites whatever
                // another bind left in it.
                Calendar calendar = utcCalendar;
                calendar.setTime(parsedTime);
                Calendar today = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Shows the time when the order's GMT day of year and year both equal today's in
                // GMT, and the month-day date otherwise. Comparing the year as well keeps the same
                // day of another year from counting as today.
                this.timeText.setText(calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                        && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) ?
                        time : date);
            }


            // The text starts as the plain filled value. Buy and sell orders replace it with the
            // average fill price when the order is filled, or with the last fill price otherwise,
            // and only when that price is not blank.
            String filledValue = OrderUtils.formatValueOrZero(order.getNotes(), order.getStopLoss());
            String formattedValue = AndroidResources.getFormattedString(R.string.FILLED_WITH_VALUE, filledValue);
            SecurityEventType eventType = SecurityEventType.UNKNOWN;
            // A null char code keeps eventType at SecurityEventType.UNKNOWN.
            Character orderType = row.getCharCode();
            if (orderType != null) {
                eventType = SecurityEventType.fromChar(orderType);
            }
            if (eventType.isBuy() || eventType.isSell()) {
                if (OrderStatus.orderFilled(row.getStatus())) {
                    final String averageFillPrice = order.getAvgFillPrice();
                    if (CoreUtils.isNotBlank(averageFillPrice)) {
                        formattedValue = AndroidResources.getFormattedString(R.string.FILLED_AVG_PRICE,
                                filledValue, averageFillPrice);
                    }
                } else {
                    final String lastFillPrice = order.getLastFillPrice();
                    if (CoreUtils.isNotBlank(lastFillPrice)) {
                        formattedValue = AndroidResources.getFormattedString(R.string.FILLED_LAST_PRICE,
                                filledValue, CoreUtils.sanitize(lastFillPrice));
                    }
                }
            }
            priceText.setText(formattedValue);
            // The description is sanitized and turned into link text for the row's event type.
            descriptionText.setText(TextSpanUtils.createLinkText(descriptionText.getContext(),
                    CoreUtils.sanitize(row.getDescription()), eventType));
        }

        /**
         * A single GMT calendar that updateValue reuses for the order time instead of creating a
         * new one on each bind.
         */
        public static final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }
}
