/*
 * Base for table columns whose cell value comes from the order ticket behind a list row.
 * Subclasses override formatValue, and getDetailValue turns that text into the cell's value,
 * parsing it as an amount when the column sorts as doubles. Rows that are not RecordProviders, and
 * selected rows, give no ticket and so an empty string.
 */
package app.shared.ui.table;

import app.compat.AndroidResources;
import control.OrderTicket;
import res.LabelKeys;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import app.tablemodel.RecordProvider;
import utils.NumberUtils;

public abstract class RecordColumn2 extends Column implements WidthsProvider {
  public static final int defaultWidth = AndroidResources.fromDimens(LabelKeys.defaultColumnWidth);

  public RecordColumn2(int header, int weight, int gravity, String... matchedIds) {
    // Columns built without an id get the id "no".
    this("no", header, weight, gravity, matchedIds);
  }

  public RecordColumn2(String id, int header, int weight, int gravity, String... matchedIds) {
    super(id, header, weight, gravity, matchedIds);
  }

  /**
   * The id of the view the cell binds its value into (the column's header id: the quote columns
   * pass their cell view id there), under the names the columns use for it.
   */
  public int getResId() {
    return getHeaderId();
  }

  public int getColumnIndex() {
    return getHeaderId();
  }

  public int getViewId() {
    return getHeaderId();
  }

  public int getResourceId() {
    return getHeaderId();
  }

  /** The column's width (its weight). */
  public int getColumnWidth() {
    return getWeight();
  }

  /**
   * Returns null for rows that are not RecordProviders and for selected rows; only unselected
   * providers give their control record.
   */
  public static OrderTicket getRow(ListItem row) {
    OrderTicket record = null;
    if (row instanceof RecordProvider) {
      if (!row.isSelected()) {
        record = ((RecordProvider) row).getControlRecord();
      }
    }

    return record;
  }

  /**
   * Follows the same null rules as getRow, but reads the provider's record() instead of its
   * control record.
   */
  public static OrderTicket getRecord(ListItem row) {
    OrderTicket record = null;
    if (row instanceof RecordProvider) {
      if (!row.isSelected()) {
        record = ((RecordProvider) row).record();
      }
    }

    return record;
  }

  /**
   * The default returns null, which getDetailValue passes on as the value, or hands to parseAmount
   * for double-sorted columns.
   */
  public String formatValue(OrderTicket rec) {
    return null;
  }

  @Override
  public final Object getDetailValue(ListItem row) {
    OrderTicket rec = RecordColumn2.getRow(row);
    Object res = "";
    if (rec != null) {
      String str = formatValue(rec);
      res = getSortOrder() == ValueComparator.DOUBLE_ORDER ? NumberUtils.parseAmount(str) : str;
    }

    return res;
  }
}
