package impacttrades;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.activity.trades.TradeRow;
import app.compat.AndroidResources;
import app.options.capabilities.OrderRowHolder;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import control.SecurityEventType;
import rentenex.TradeRecord;
import sab.gt.app.R;
import sab.gt.shared.orders.OrderStatus;
import text.CoreUtils;
import utils.TimeUtil;

/**
 * The single column of the impact trades list: each trade is drawn into the impact order row
 * views (side, quantity and title; company; date and time; a filled status bubble), as
 * OrderRowHolder draws an order.
 */
public class ImpactTradeRow extends Column {

  public ImpactTradeRow() {
    // A single column with one empty header title, as the impact orders row.
    super(100, 3, -1, new String[]{""});
  }

  @Override
  public ColumnBase createCell(View v) {
    return new TradeRowHolder(v);
  }

  public static class TradeRowHolder extends ColumnBase {
    public final TextView description1;
    public final TextView description2;
    public final TextView date;
    public final TextView time;
    public final TextView status;
    public final TextView legs;
    public final TextView extPosHolder;
    public final ImageView statusIcon;
    public final View separator;
    public final View secondRow;

    public TradeRowHolder(View itemView) {
      super(itemView);
      description1 = BaseUIUtil.findTextView(itemView, R.id.description_1);
      description2 = BaseUIUtil.findTextView(itemView, R.id.description_2);
      legs = BaseUIUtil.findTextView(itemView, R.id.description_legs);
      date = BaseUIUtil.findTextView(itemView, R.id.date);
      time = BaseUIUtil.findTextView(itemView, R.id.time);
      status = BaseUIUtil.findTextView(itemView, R.id.status);
      extPosHolder = BaseUIUtil.findTextView(itemView, R.id.ext_pos_holder);
      statusIcon = itemView.findViewById(R.id.status_icon);
      separator = itemView.findViewById(R.id.impact_orders_separator);
      secondRow = itemView.findViewById(R.id.second_row);
    }

    @Override
    public void updateCell(int position, ListItem item) {
      // Placeholder rows (no trade) are drawn by their own row types.
      if (!(item instanceof TradeRow) || !((TradeRow) item).isTradeRow()) {
        return;
      }
      TradeRow row = (TradeRow) item;
      TradeRecord trade = row.getTrade();
      SecurityEventType side = row.getCategory();

      // "BUY 10 AAPL": the side, the traded quantity text and the row title.
      CharSequence main = TextUtils.concat(side != null ? side.getLabel() : "", " ",
          CoreUtils.sanitize(trade.getText()), " ", CoreUtils.sanitize(row.getTitle()));
      description1.setText(main.toString().trim());
      description2.setText(CoreUtils.sanitize(trade.getSource()));

      // The trade time field carries the execution stamp (as TradeRow.getTimeText reads it).
      String stamp = trade.getCommission();
      if (CoreUtils.isNotEmpty(stamp)) {
        String dateTime = TimeUtil.formatDate(stamp, TradeRow.calendar);
        time.setText(row.getTimeText());
        // formatDate gives "Mon d hh:mm:ss": the date part is what precedes the time.
        int cut = dateTime.lastIndexOf(' ');
        date.setText(cut > 0 ? dateTime.substring(0, cut) : dateTime);
      } else {
        date.setText("");
        time.setText("");
      }

      // A listed trade is an execution: filled (as OrderTableRows binds a trade row's status).
      OrderRowHolder.bindStatus(status, statusIcon, OrderStatus.FILLED.getId(),
          AndroidResources.getString(R.string.FILLED_));
      BaseUIUtil.setVisibleAll(position != 0, separator);
      BaseUIUtil.setVisibleOrGone(legs, false);
      BaseUIUtil.setVisibleOrGone(extPosHolder, false);
      BaseUIUtil.setVisibleOrGone(secondRow, false);
    }

    @Override
    public void updateValue(ListItem item) {
      updateCell(0, item);
    }
  }
}
