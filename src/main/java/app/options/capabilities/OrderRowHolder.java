/*
 * Binds one order or recurring-investment list row to its views: the constructor looks up each
 * child view once, and updateCell (or updateValue, which passes position 0) fills them from the
 * item each time the row is shown. Recurring rows take a short path showing the next run date,
 * active state and frequency. Other order rows show a timestamp parsed from a compact GMT string,
 * a side-and-value line, time-in-force text, legs, and a second row for exchange events. The
 * static bindStatus, getStatusColor and bubble helpers map a status code to text, background,
 * colour and icon, and work without a holder instance. In section mode the row background depends
 * on the row's place in listModel, so a model must be given then.
 */
package app.options.capabilities;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import control.AllowedFeatures;
import control.Record;
import control.SecurityEventType;

import orders.OrderRecord2;
import orders.OrderTypeToken;

import app.orders.ui.OrderRow;

import trading.activity.orders.OrderUiHelper;

import app.contractdetails.orders.OrderSeeAllRow;
import app.orders.ui.BaseListState;
import app.orders.ui.RecurringRow;
import app.shared.recurringinvestment.RecurringInvestment;
import app.shared.ui.table.ColumnBase;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.shared.util.OrderPolicy;
import app.tablemodel.ListItem;
import app.compat.AndroidResources;
import sab.gt.app.R;
import sab.gt.shared.orders.OrderStatus;

import text.CoreUtils;

import utils.DateFormats;
import utils.MessageUtils;
import utils.RecurringInvViewHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OrderRowHolder extends ColumnBase {

   public final View rowView;
   public final TextView description1;
   public final TextView description2;
   public final View separator;
   public final TextView date;
   public final TextView time;
   public final TextView status;
   public final TextView legs;
   public final TextView extPosHolder;
   public final ImageView statusIcon;

   public final View secondRow;
   public final TextView secondRowDescription1;
   public final TextView secondRowDescription2;
   public final TextView secondRowStatus;
   public final ImageView secondRowStatusIcon;
   /**
    * When true, rows sit in a bordered section: the separator is hidden and updateCell picks top,
    * middle, bottom or full-section backgrounds.
    */
   public final boolean sectionMode;
   /**
    * Read only in section mode, for the item count and, for recurring rows, the item after this
    * one.
    */
   public final BaseListState listModel;

   /**
    * Short month and day in the default locale and time zone, so a GMT timestamp is shown in local
    * time.
    */
   public static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM dd", Locale.getDefault());
   /**
    * Child view ids in the order the accessibility delegate reads them out.
    */
   public static final List VALUE_IDS = Collections.unmodifiableList(
         Arrays.asList(R.id.description_1, R.id.description_2, R.id.description_legs, R.id.status,
         R.id.status_icon, R.id.date, R.id.time));

   /**
    * Parses the 12-character yyMMddHHmmss order time with its zone fixed to GMT, so the string is
    * read as a GMT instant before DAY_FORMAT and TIME_FORMAT render it locally.
    */
   public static final SimpleDateFormat ORDER_TIME_FORMAT =
         new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
            {
               setTimeZone(TimeZone.getTimeZone("GMT"));
            }
         };
   public static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

   /**
    * Plain, non-section row with no list model.
    */
   public OrderRowHolder(View itemView) {
      this(itemView, false, null);
   }

   public OrderRowHolder(View itemView, boolean sectionMode, BaseListState model) {
      super(itemView);

      rowView = itemView;
      description1 = BaseUIUtil.findTextView(itemView, R.id.description_1);
      description2 = BaseUIUtil.findTextView(itemView, R.id.description_2);
      legs = BaseUIUtil.findTextView(itemView, R.id.description_legs);
      date = BaseUIUtil.findTextView(itemView, R.id.date);
      time = BaseUIUtil.findTextView(itemView, R.id.time);
      status = BaseUIUtil.findTextView(itemView, R.id.status);
      extPosHolder = BaseUIUtil.findTextView(itemView, R.id.ext_pos_holder);
      separator = itemView.findViewById(R.id.impact_orders_separator);
      statusIcon = itemView.findViewById(R.id.status_icon);

      // Section rows start with the separator hidden, and updateCell keeps it hidden for them.
      if (sectionMode) {
         separator.setVisibility(View.GONE);
      }
      this.sectionMode = sectionMode;
      listModel = model;

      AccessibilityUtils.setOrderedDelegate(itemView, VALUE_IDS);

      // The second row is made visible only for exchange events; its child views are looked up
      // inside it.
      secondRow = itemView.findViewById(R.id.second_row);
      secondRowDescription1 = BaseUIUtil.findTextView(secondRow, R.id.second_row_description_1);
      secondRowDescription2 = BaseUIUtil.findTextView(secondRow, R.id.second_row_description_2);
      secondRowStatus = BaseUIUtil.findTextView(secondRow, R.id.second_row_status);
      secondRowStatusIcon = secondRow.findViewById(R.id.second_row_status_icon);
   }

   /**
    * FILLED gets the positive bubble, CANCELLED the negative one, and an empty code or any other
    * status the neutral one.
    */
   private static int getBubbleResId(String statusId) {
      if (!CoreUtils.isNotEmpty(statusId)) {
         return R.drawable.impact_bubble_neutral;
      }

      OrderStatus status = OrderStatus.fromCode(statusId);
      switch (status) {
         case FILLED:
            return R.drawable.impact_bubble_positive;
         case CANCELLED:
            return R.drawable.impact_bubble_negative;
         default:
            return R.drawable.impact_bubble_neutral;
      }
   }

   /**
    * Matches getBubbleResId: FILLED positive, CANCELLED negative, and everything else, including
    * PRE_SUBMITTED, SUBMITTED and an empty code, neutral; the context resolves the theme
    * attribute.
    */
   public static int getStatusColor(Context context, String statusId) {
      if (!CoreUtils.isNotEmpty(statusId)) {
         return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
      }

      OrderStatus status = OrderStatus.fromCode(statusId);
      switch (status) {
         case PRE_SUBMITTED:
         case SUBMITTED:
            return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
         case FILLED:
            return BaseUIUtil.getThemeColor(context, R.attr.impact_positive);
         case CANCELLED:
            return BaseUIUtil.getThemeColor(context, R.attr.impact_negative);
         default:
            return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
      }
   }

   /**
    * Update the status text if the status text is available, via {@code status.setText(statusText)}
    * and the status text color is set accordingly
    * 
    * @param status The view displaying the status text
    * @param statusText The status text
    */
   public static void bindStatus(TextView status, ImageView statusIcon, String statusId,
         String statusText) {
      if (status != null) {
         // Falls back to the raw status code when no display text is given.
         status.setText(!CoreUtils.isNotEmpty(statusText) ? statusId : statusText);
         int bubbleResId = getBubbleResId(statusId);
         if (bubbleResId != 0) {
            status.setBackgroundResource(bubbleResId);
         } else {
            status.setBackgroundDrawable(null);
         }
         status.setTextColor(getStatusColor(status.getContext(), statusId));
      }

      // The icon shows only in impact-only mode and when the row has an icon view; otherwise it is
      // hidden.
      boolean isStatusIconEnabled = statusIcon != null && AllowedFeatures.isImpactOnly();
      if (isStatusIconEnabled) {
         OrderStatus orderStatus = OrderStatus.fromCode(statusId);
         statusIcon.setImageResource(orderStatus.getHsbcIconResId());
         statusIcon.setContentDescription(AndroidResources.getFormattedString(
               R.string.ACCESSIBILITY_STATUS, orderStatus.getDisplayName()));
      }
      BaseUIUtil.setVisibleOrGone(statusIcon, isStatusIconEnabled);
   }

   @Override
   public void updateCell(int position, ListItem item) {
      // Selected items and items that are not OrderRow are left untouched, so the view keeps what
      // it showed before.
      if (!item.isSelected() && item instanceof OrderRow) {
         OrderRow orderRow = (OrderRow)item;
         if (item instanceof RecurringRow) {
          RecurringRow recurringRow = (RecurringRow)item;
          if (separator != null) {
             separator.setVisibility(View.GONE);
          }
          // The first row gets the top cap, the last (count - 1) the bottom cap, and a row
          // followed by an OrderSeeAllRow also gets the bottom cap; e.g. with count 4 and the
          // see-all row at 3, position 2 is closed off. Other rows use the plain middle
          // background.
          if (sectionMode) {
             int layoutResId = R.drawable.impact_partitioned_portfolio_row_bg;
             if (position == 0) {
                layoutResId = R.drawable.impact_partitioned_portfolio_section_top;
             } else {
                int lastPosition = listModel.getCount();
                if (position == lastPosition - 1) {
                   layoutResId = R.drawable.impact_partitioned_portfolio_section_bottom;
                } else {
                   int nextIndex = position + 1;
                   if (nextIndex < lastPosition && listModel.getItems().get(nextIndex) instanceof OrderSeeAllRow) {
                      layoutResId = R.drawable.impact_partitioned_portfolio_section_bottom;
                   }
                }
             }
             rowView.setBackgroundResource(layoutResId);
          }

          RecurringInvestment investment = recurringRow.getInvestment();
          Record rec = recurringRow.getRecord();
          date.setText(R.string.NEXT);
          // Only an active investment shows its next maturity date; an inactive one leaves the
          // field beside the NEXT label blank.
          time.setText(investment.isActive() ? DateFormats.shortDateFormat.format(investment.getNextMaturityDate()) : "");
          RecurringInvViewHelper.bindStatus(status, statusIcon, investment.isActive());
          description1.setSingleLine(false);
          description1.setMaxLines(2);
          // Eligible records show the description joined with a smaller second part and
          // bidi-wrapped; others show the plain description.
          CharSequence prettyString = OrderPolicy.isRecordEligible(rec)
                ? BaseUIUtil.bidiWrapDefault(OrderPolicy.combineWithSmallSecondPart(description1.getContext(), rec.getDescription(), BaseUIUtil.getRecordText(getViewContext(), rec)))
                : rec.getDescription();

          // Empty text leaves description1 as it was.
          if (CoreUtils.isNotEmpty(prettyString)) {
             description1.setText(RecurringInvViewHelper.describe(investment, prettyString));
          }
          description2.setText(RecurringInvViewHelper.frequencyName(investment.getFrequency()));
          // Returns early so the order binding below does not overwrite the recurring fields.
          return;
         }

         // Undoes the two-line layout a recurring bind may have set on this holder's view.
         description1.setSingleLine(true);

         OrderRecord2 order = orderRow.getOrder();
         String timeText = "";
         String dateText = "";
         // The algo code holds the order time. Only a 12-character value is parsed; e.g. a
         // 10-character one logs "unsupported order time len=10". A bad length or a parse failure
         // leaves date and time blank.
         String statusId = order != null ? order.getAlgoCode() : null;
         if (CoreUtils.isNotEmpty(statusId)) {
            int statusLen = statusId.length();
            if (statusLen == 12) {
               try {
                  Date realDate = ORDER_TIME_FORMAT.parse(statusId);
                  dateText = DAY_FORMAT.format(realDate);
                  timeText = TIME_FORMAT.format(realDate);
               } catch (ParseException e) {
                  MessageUtils.logError("unable to parse order time '" + statusId + "'");
               }
            } else {
               MessageUtils.logError("unsupported order time len=" + statusLen);
            }
         }
         // A non-zero position within the order marks a follow-on row: it drops date, time,
         // separator and platform holder and uses the medium font. The first row shows them, with
         // the separator only outside section mode and below the list's first row.
         if (orderRow.getPosition() != 0) {
            date.setText("");
            time.setText("");
            // The pixel dimension is divided by density because setTextSize(float) takes scaled
            // pixels, not raw pixels.
            description1.setTextSize(AndroidResources.getDimensionPixels(R.dimen.impact_orders_font_medium) / BaseUIUtil.getDensity());
            separator.setVisibility(View.GONE);
            extPosHolder.setVisibility(View.GONE);
         } else {
            date.setText(dateText);
            time.setText(timeText);
            description1.setTextSize(AndroidResources.getDimensionPixels(R.dimen.impact_orders_font_size) / BaseUIUtil.getDensity());
            BaseUIUtil.setVisibleAll(!sectionMode && position != 0, separator);
            BaseUIUtil.setStatusText(extPosHolder, order.getPlatform());
         }

         String strategyName = order.getStrategyName();
         String statusFilter = order.getStatusFilter();
         // Here a single-item list gets the full section background, and the bottom cap goes on
         // the final position, last - 1.
         if (sectionMode) {
            int layoutResId = R.drawable.impact_partitioned_portfolio_row_bg;
            int last = listModel.getCount();
            if (last == 1) {
               layoutResId = R.drawable.impact_partitioned_portfolio_section_bg;
            } else if (position == 0) {
               layoutResId = R.drawable.impact_partitioned_portfolio_section_top;
            } else if (position == last - 1) {
               layoutResId = R.drawable.impact_partitioned_portfolio_section_bottom;
            }
            rowView.setBackgroundResource(layoutResId);
         }

         // The status filter gives the code and the strategy name the display text; the second row
         // is bound the same way so it matches when shown.
         bindStatus(status, statusIcon, statusFilter, strategyName);
         bindStatus(secondRowStatus, secondRowStatusIcon, statusFilter, strategyName);

         Character side = orderRow.getCharCode();
         SecurityEventType event = SecurityEventType.fromCode(side);
         // Side code 'F' is shown with the SELL label, whatever fromCode maps it to.
         String orderSide = side == 'F' ? SecurityEventType.SELL.getLabel() : event.getLabel();
         Number oQuantity = order.getTotalQuantity();
         // A missing total quantity is passed on as null, not zero.
         Double quantity = oQuantity != null ? oQuantity.doubleValue() : null;
         CharSequence bidAskPrice;
         CharSequence legId = order.getLegId();
         // A non-empty leg id replaces the whole line; otherwise it is the side label, a space,
         // the formatted value, a space and the row's display name.
         if (!CoreUtils.isEmpty(legId)) {
            bidAskPrice = legId;
         } else {
            bidAskPrice = TextUtils.concat(orderSide, " ",
                  OrderUiHelper.formatOrderValue(order.getLimitPrice(), order.getNotes(),
                        order.getAccountId(), quantity), " ", OrderUiHelper.getRowDisplayName(orderRow));
         }
         description1.setText(bidAskPrice);
         
         // Exchange events add a second row with the BUY label and the display quantity; all other
         // events hide it.
         if(event == SecurityEventType.EXCHANGE) {
            String buySide = SecurityEventType.BUY.getLabel() + " " + order.getDisplayQuantity();
            secondRowDescription1.setText(buySide);
            secondRow.setVisibility(View.VISIBLE);
         } 
         else {
            secondRow.setVisibility(View.GONE);
         }
         
         String tif;
         // A non-empty portfolio is shown as is; otherwise the text is the time-in-force label,
         // plus a space and the gateway code when there is one.
         tif = order.getPortfolio();
         if (CoreUtils.isEmpty(tif)) {
            tif = (OrderTypeToken.fromKey(order.getTimeInForce())).getLabel();
            String exchangeCode = order.getGatewayCode();
            if (CoreUtils.isNotEmpty(exchangeCode)) {
               tif += (' ' + exchangeCode);
            }
         }
         // Eligible orders that are not cancelable get their order text before it, and the same
         // text goes to both rows.
         if (OrderPolicy.isOrderEligible(order) && !order.isCancelable()) {
            CharSequence secondRow = TextUtils.concat(BaseUIUtil.getOrderText(getViewContext(), order), " ", tif);
            description2.setText(secondRow);
            secondRowDescription2.setText(secondRow);
         } else {
            description2.setText(tif);
            secondRowDescription2.setText(tif);
         }

         // Legs Row
         if (side == 'F' || !CoreUtils.isNotEmpty(order.getSecurityType())) {
            legs.setVisibility(View.GONE);
         } else {
            legs.setText(order.getSecurityType());
            legs.setVisibility(View.VISIBLE);
         }

         // Cancelled orders are struck through except in impact-only mode; the else branch clears
         // strike-through left by an earlier bind of this holder.
         if (OrderStatus.CANCELLED.getId().equals(statusFilter) && !AllowedFeatures.isImpactOnly()) {
            BaseUIUtil.addStrikeThrough(description1);
            BaseUIUtil.addStrikeThrough(description2);
            BaseUIUtil.addStrikeThrough(legs);
            BaseUIUtil.addStrikeThrough(secondRowDescription1);
            BaseUIUtil.addStrikeThrough(secondRowDescription2);
         } else {
            BaseUIUtil.removeStrikeThrough(description1);
            BaseUIUtil.removeStrikeThrough(description2);
            BaseUIUtil.removeStrikeThrough(legs);
            BaseUIUtil.removeStrikeThrough(secondRowDescription1);
            BaseUIUtil.removeStrikeThrough(secondRowDescription2);
         }
      }
   }

   @Override
   public void updateValue(ListItem orderItem) {
      // Binds as position 0, so in section mode the row gets the top or full-section background
      // and the separator stays hidden.
      updateCell(0, orderItem);
   }
}
