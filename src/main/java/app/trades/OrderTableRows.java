/*
 * Column that renders rows of an order list. getWidths returns ten fixed widths, and createCell
 * wraps each row view in an OrderViewHolder. The holder looks up its views once, and updateCell
 * then fills either a no-data message row or a trade row. A trade row shows date and time from the
 * trade's commission value, instrument and value labels, a description, a fixed FILLED status and
 * the model text. The static bind helpers skip a null target view and pick fallback texts when
 * trade fields are blank.
 */
package app.trades;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import control.AllowedFeatures;
import control.SecurityEventType;

import text.CoreUtils;

import rentenex.TradeRecord;

import java.util.Calendar;
import java.util.Date;

import app.tablemodel.ListItem;

import app.activity.trades.TradeRow;
import sab.gt.app.R;
import sab.gt.shared.orders.OrderStatus;
import app.shared.ui.table.CellHolder;
import app.shared.ui.table.Column;
import app.shared.ui.table.WidthsProvider;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;

import app.options.capabilities.OrderRowHolder;

import utils.DateFormats;
import utils.TimeUtil;

import app.compat.AndroidResources;

public class OrderTableRows extends Column implements WidthsProvider {

  @Override
  public Integer[] getWidths() {
    return new Integer[] {4,6,1,15,16,10,18,17,5,38};
  }


  /**
   * Binds the instrument and market value to the view.
   *
   * @param trade   trade.
   * @param instrumentLabel view that renders the instrument's name.
   * @param marketValueLabel view that renders the order's market value.
   */
  public static void bindInstrumentLabels(Context context, TradeRecord trade, TextView instrumentLabel, TextView marketValueLabel) {
    // bind order instrument
    if (instrumentLabel != null) {
      // The currency pair is used when present; otherwise the name is built from the event type's
      // secondary label, text and account, joined by single spaces.
      CharSequence displayName = trade.getCurrencyPair();
      SecurityEventType eventType = SecurityEventType.fromCode(trade.getTimeInForce());
      if (CoreUtils.isEmpty(displayName)) {
        displayName = TextUtils.concat(
                eventType.getSecondaryLabel(), " ", trade.getText(), " ", trade.getAccount());
      }
      Spannable displayName2 = new SpannableString(displayName);
      // The whole name is bolded; with SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start would
      // take the bold style but text appended at the end would not.
      displayName2.setSpan(
              new StyleSpan(Typeface.BOLD), 0, displayName2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

      CharSequence label = displayName2;
    if (CoreUtils.isNotBlank(trade.getSymbol())) {
      // The symbol is appended after the bold span, styled by formatWithSmallSuffix.
      label = TextUtils.concat(displayName2, BaseUIUtil.formatWithSmallSuffix("", trade.getSymbol()));
    }
      instrumentLabel.setText(label);
    }
    if (marketValueLabel != null) {
      String contentDescription;
      String value = trade.getPortfolio();
      // With a non-blank reason, the accessibility text uses the long average-price format. The
      // shown value switches to the average-price text only when the portfolio value is empty;
      // with a blank reason, the accessibility text is just the value.
      if (CoreUtils.isNotBlank(trade.getReason())) {
        String priceLabel = trade.getReason();
        contentDescription = AndroidResources
                .getFormattedString(R.string.AVG_PX_LABEL_LONG_FORMAT, priceLabel);
        if (CoreUtils.isEmpty(value)) {
          // fall back to the average price text
          value = AndroidResources.getFormattedString(R.string.IMPACT_AVG_PRICE_X, priceLabel);
        }
      } else {
        contentDescription = value;
      }
      marketValueLabel.setText(value);
      marketValueLabel.setContentDescription(contentDescription);
      // Visibility follows isNotBlank on the final value.
      BaseUIUtil.setVisibleOrGone(marketValueLabel, CoreUtils.isNotBlank(value));
    }
  }

  /**
   * Binds the description text to the view.
   *
   * @param trade   trade.
   * @param descriptionLabel view that renders the order's description.
   */
  public static void bindDescriptionText(TradeRecord trade, TextView descriptionLabel) {
    if (descriptionLabel != null) {
      // The legs label is shown only for a non-blank source and is otherwise removed from layout.
      if (CoreUtils.isNotBlank(trade.getSource())) {
        descriptionLabel.setVisibility(View.VISIBLE);
        descriptionLabel.setText(trade.getSource());
      } else {
        descriptionLabel.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public CellHolder createCell(View convertView) {
    return new OrderViewHolder(convertView);
  }


  public static class OrderViewHolder extends CellHolder {

    public final TextView dateView;
    public final TextView timeView;
    public final TextView statusView;
    public final TextView descriptionView1;
    public final TextView descriptionView2;
    public final TextView legsView;
    public final TextView extPosHolder;
    public final View impactSeparator;
    public final ImageView statusIcon;


    /**
     * Default constructor.
     *
     * @param row {@link View} of the row.
     */
    public OrderViewHolder(View row) {
      super(row);
      // statusView and statusIcon are null-checked only in the no-data branch of updateCell.
      dateView = BaseUIUtil.findTextView(row, R.id.date);
      timeView = BaseUIUtil.findTextView(row, R.id.time);
      statusView = BaseUIUtil.findTextView(row, R.id.status);
      descriptionView1 = BaseUIUtil.findTextView(row, R.id.description_1);
      descriptionView2 = BaseUIUtil.findTextView(row, R.id.description_2);
      legsView = BaseUIUtil.findTextView(row, R.id.description_legs);
      extPosHolder = BaseUIUtil.findTextView(row, R.id.ext_pos_holder);
      impactSeparator = row.findViewById(R.id.impact_orders_separator);
      statusIcon = row.findViewById(R.id.status_icon);
      // set accessibility delegate for the row
      AccessibilityUtils.setOrderedDelegate(row, OrderRowHolder.VALUE_IDS);
    }

    /**
     * Updates the viewHolder with new trade.
     *
     * @param row            trade's row;
     * @param tradeRow trade to update viewHolder with.
     */
    @Override
    public void updateCell(int row, ListItem tradeRow) {
      if (tradeRow instanceof TradeRow) {
        // The separator is hidden for the first row (row 0) and shown for every later row.
        BaseUIUtil.setVisibleAll(row != 0, impactSeparator);

      final TradeRow tr = (TradeRow) tradeRow;
      if (!tr.isTradeRow()) {
        // Every row that is not a trade row is cast to NoDataRow.
        final String nodata = ((TradeRow.NoDataRow) tradeRow).getMessage();
        descriptionView1.setText(nodata);
        descriptionView2.setText("");
        dateView.setText("");
        timeView.setText("");
        // Extra views are GONE, but the status views below are made INVISIBLE, so they still take
        // up their space.
        extPosHolder.setVisibility(View.GONE);
        legsView.setVisibility(View.GONE);
        if(statusView !=null) {
          statusView.setText("");
          statusView.setVisibility(View.INVISIBLE);
        }
        if (statusIcon != null){
        statusIcon.setVisibility(View.INVISIBLE);
        }
      } else {
        final TradeRecord trade = tr.getTrade();
        // With a null trade nothing is set, so a recycled view keeps the previous row's content.
        if (trade != null) {
          try {
            // All holders share one static Calendar, and Calendar is not thread-safe, so
            // updateCell calls must stay on one thread.
            Date date = TimeUtil.toLocalCalendar(trade.getCommission(), calendar).getTime();
            dateView.setText(DateFormats.dateFormat.format(date));
            timeView.setText(DateFormats.timeFormat.format(date));
            OrderTableRows.bindInstrumentLabels(getViewContext(), trade, descriptionView1, descriptionView2);
            OrderTableRows.bindDescriptionText(trade, legsView);
            // The status is always bound as FILLED, whatever the trade's own state.
            OrderRowHolder.bindStatus(statusView, statusIcon, OrderStatus.FILLED.getId(), AndroidResources
                    .getString(R.string.FILLED_));
            // The status text is hidden in impact-only mode but the icon is left as bound.
            BaseUIUtil.setVisibleOrGone(statusView, !AllowedFeatures.isImpactOnly());
            BaseUIUtil.setStatusText(extPosHolder, trade.getModel());
          } catch (Exception e) {
            // Any exception while binding shows ERROR in the first description; views set before
            // the failure keep their new values.
            descriptionView1.setText(AndroidResources.getString(R.string.ERROR));
          }
        }
       }
      }
    }


    public static final Calendar calendar = Calendar.getInstance();

    @Override
    public void updateValue(ListItem tradeRow) {
      // not needed
    }
  }

}
