package app.activity.trades;

import app.contract.clarification.ContractClarificationUILogic;

import app.config.ColumnTitleProvider;

import control.SecurityEventType;

import rentenex.TradeRecord;
import rentenex.TradeView;

import app.shared.columnchooser.ToggleState;
import app.shared.ui.table.ImageColumn;

import app.tablemodel.ListItem;

import text.CoreUtils;

import utils.TextSpanUtils;
import utils.TimeUtil;

import app.contract2.SecType;

import android.content.Context;

import java.util.Calendar;

/**
 * Wraps one TradeRecord as a row of the trades table and works out its title, description,
 * category and contract type. Two subclasses, NoDataRow and GroupHeaderRow, are built with a null
 * trade and report isTradeRow false. Methods that are reached through columns, such as getKey and
 * getCellText, check for a null trade. Others, such as getOrderId, getSideColor and getTimeText,
 * dereference the trade directly, so they need a real trade. One Calendar instance is shared by
 * every row for time formatting.
 */
public class TradeRow extends ListItem implements ColumnTitleProvider, TradeView
{
  /**
   * This one Calendar is shared by every TradeRow and passed to TimeUtil.formatTime.
   */
  public static final Calendar calendar = Calendar.getInstance();
  public final TradeRecord trade;
  public final SecType contractInfo;
  public final SecurityEventType category;
  /**
   * Holds only the combined futures title that getTitle builds; other titles are recomputed on
   * each call.
   */
  public String cachedTitle;

  public TradeRow(TradeRecord trade)
  {
    this.trade = trade;
    // The category is parsed from the time-in-force code and stays null when the trade or its code
    // is null.
    category = trade != null && trade.getTimeInForce() != null ? SecurityEventType.fromCode(trade.getTimeInForce()) : null;
    // A row without a trade gets SecType.UNKNOWN; otherwise the type is looked up from the trade's
    // currency code.
    contractInfo = trade == null ? SecType.UNKNOWN : SecType.fromCode(trade.getCurrency());
  }

  public String getOrderId()
  {
    // Needs a non-null trade, unlike getKey, which returns null for rows without one.
    return trade.getUniqueKey();
  }

  public SecType getContractInfo()
  {
    return contractInfo;
  }

  /**
   * Joins the title and the trade's source with one space, so title "A1 L2" and source "X" give
   * "A1 L2 X"; if either one is empty the other is used alone, and if both are empty the result is
   * "".
   */
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    String title = getTitle();
    if (CoreUtils.isNotEmpty(title)){
      sb.append(title);
    }
    String company = trade != null ? trade.getSource() : null;
    if (CoreUtils.isNotEmpty(company))
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(company);
    }

    return sb.toString();
  }

  public String getModel()
  {
    return trade != null ? trade.getModel() : null;
  }

  public int getSideColor(Context context)
  {
    return TextSpanUtils.getSideColor(trade.getTimeInForce(), context);
  }

  public String getTimeText()
  {
    // Formats the trade's commission value as time text using the shared calendar; this needs a
    // non-null trade.
    return TimeUtil.formatTime(trade.getCommission(), calendar);
  }

  public boolean isTradeRow()
  {
    return true;
  }

  /** Rows without a trade (placeholders, headers) are not clickable. */
  public boolean isDisabled()
  {
    return !isTradeRow();
  }

  /** Only a row with a trade opens the trade details. */
  public boolean hasDetails()
  {
    return trade != null;
  }

  public SecurityEventType getCategory()
  {
    return category;
  }

  /**
   * Looks the value up on the trade by field id, and gives null for rows without a trade.
   */
  @Override public String getCellText(int fieldId, ToggleState format)
  {
    return trade != null ? trade.getFieldValue(fieldId) : null;
  }

  @Override public String toString()
  {
    return "TradesTableRow[" + getTitle() + ", TradeRow=" + isTradeRow() + "]";
  }

  public boolean isCancelled()
  {
    // A trade that reports isAcknowledged counts as cancelled, which isVisible uses to hide the
    // row.
    return (trade != null) && trade.isAcknowledged();
  }

  @Override public TradeRecord getTrade()
  {
    return trade;
  }

  /** The trade's unique key (null for rows without a trade). */
  @Override public String getKey()
  {
    return trade != null ? trade.getUniqueKey() : null;
  }

  @Override public String getLabel()
  {
    return getDescription();
  }

  /** Cancelled trades are not listed. */
  @Override public boolean isVisible()
  {
    return !isCancelled();
  }

  /**
   * The leg id is used when present, and the account otherwise. For a futures currency with both
   * set, the title becomes "account legId", for example account "A1" and leg "L2" give "A1 L2",
   * and only that combined form is cached.
   */
  public String getTitle()
  {
    // A cached non-empty title skips the rebuild, so later changes to the trade's account or leg
    // id are not picked up.
    if (!CoreUtils.isEmpty(cachedTitle)) return cachedTitle;
    // Placeholder rows have no trade and so no title.
    if (trade == null) return null;
    String legId = trade.getLegId();
    String account = trade.getAccount();
    String title;
    if (CoreUtils.isEmpty(legId))
    {
      title = account;
    } else
    {
      title = legId;
      if (CoreUtils.isNotEmpty(account) && SecType.isFuturesSymbol(trade.getCurrency()))
      {
        title = account + " " + title;
        cachedTitle = title;
      }
    }

    return title;
  }

  /**
   * Base for rows with no trade: it passes null to TradeRow, so isTradeRow is false and isDisabled
   * is true.
   */
  public abstract static class BaseTradeRow extends TradeRow
  {

    public BaseTradeRow()
    {
      super(null);
    }

    @Override public boolean isTradeRow()
    {
      return false;
    }

    public abstract int getRowType();

    /** Rows without a trade sort among themselves by their row type. */
    public int getSortOrder()
    {
      return getRowType();
    }
  }

  public static class NoDataRow extends BaseTradeRow
  {
    public String message;
    public int alignment;

    /**
     * The argument is stored as the message text itself, which DescriptionCell shows unchanged.
     */
    public NoDataRow(String messageRes)
    {
      super();
      this.message = messageRes;
      // Alignment 0 makes DescriptionCell center the message; since the field is public, callers
      // may change it to align to the start.
      this.alignment = 0;
    }

    /** {@inheritDoc} */
    @Override public int getRowType()
    {
      // Row type 1 is also this row's sort order from getSortOrder.
      return 1;
    }

    public int getAlignment()
    {
      return alignment;
    }

    public String getMessage()
    {
      return message;
    }

    /** {@inheritDoc} */
    @Override public String toString()
    {
      return "TradesTableRow.NoDataRow[]";
    }
  }

  /**
   * Carries an image key and a clarification listener that ImageColumn reads through getImageKey
   * and getImage.
   */
  public static class GroupHeaderRow extends BaseTradeRow implements ImageColumn.ImageItem
  {
    public final String imageKey;
    public final ContractClarificationUILogic.VisibilityListener visibilityListener;

    public GroupHeaderRow(String key, ContractClarificationUILogic.VisibilityListener visibilityListener)
    {
      this.imageKey = key;
      this.visibilityListener = visibilityListener;
    }


    /** {@inheritDoc} */
    @Override public boolean isSelected()
    {
      // Always reports itself as selected.
      return true;
    }

    /** {@inheritDoc} */
    @Override public int getRowType()
    {
      // Row type 3 is also this row's sort order.
      return 3;
    }

    /** {@inheritDoc} */
    @Override public String getImageKey()
    {
      return imageKey;
    }

    /** {@inheritDoc} */
    @Override public ContractClarificationUILogic.VisibilityListener getImage()
    {
      return visibilityListener;
    }

  }
}
