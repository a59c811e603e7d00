/*
 * Holds a table's sort state: the current column and direction, an absolute mode, and the previous
 * column and direction, which are used to break ties. Header taps go through sortBy, which steps
 * the state, asks the table listener to apply it, and restores the old state if the listener
 * declines. bindHeader then draws each header, animating once while a sort is pending. Sorting
 * returns a sorted copy of a list, ordered by column values through ColumnComparator or, while
 * unsorted, by a fallback comparator.
 */
package app.sorting;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import res.ColorIds;
import res.StringIds2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.shared.columnchooser.WebAppColumn;
import app.shared.ui.table.Column;
import app.shared.ui.table.SortableHeaderView;
import app.shared.ui.table.TableListener;
import app.shared.util.AccessibilityUtils;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import app.compat.AndroidResources;
import fix.tag.FieldTags;
import utils.MessageUtils;

public class SortingModel {
  public static final HashSet excludedTypes = new HashSet(Arrays.asList(FieldTags.PRIMARY_EXCLUDED_TAG.getTag(), FieldTags.SECONDARY_EXCLUDED_TAG.getTag()));
  /**
   * When true, stepping past the last direction clears sorting (forwardSorted null); otherwise it
   * returns to forward.
   */
  public final boolean tristate;
  public final TableListener table;
  public final int defaultHeaderColor;
  public final int animateStartColor;
  public final int sortedColor;
  public Column sortColumn;
  public Column prevSortColumn;
  /**
   * null means unsorted, true forward, false backward.
   */
  public Boolean forwardSorted;
  public Boolean prevForwardSorted;
  public boolean absSorted;
  public boolean prevAbsSorted;
  /**
   * Set by sortBy and markDirty, and cleared by bindHeader on the sorted column, so a direction
   * change animates only once.
   */
  public boolean sortPending;

  public SortingModel(Context context, TableListener table) {
    this(context, table, true);
  }

  public SortingModel(Context context, TableListener table, boolean tristate) {
    this.table = table;
    this.tristate = tristate;
    defaultHeaderColor = BaseUIUtil.getThemeColor(context, ColorIds.defaultHeaderColor);
    animateStartColor = BaseUIUtil.getThemeColor(context, ColorIds.animateStartColor);
    sortedColor = BaseUIUtil.getThemeColor(context, ColorIds.sortedColor);
  }

  public boolean isTristate() {
    return tristate;
  }

  /**
   * Selected rows always sort after unselected ones and compare equal to each other, whatever the
   * direction. mul is 1 or -1 and flips only the value comparison, so a null or unreadable cell
   * sorts after a non-null one in both directions. Ties on the sort column fall back to the
   * previous column, compared in its own previous direction.
   */
  public int compareRows(int mul, ListItem o1, ListItem o2) {
    final boolean selected1 = table.isRowSelected(o1);
    final boolean selected2 = table.isRowSelected(o2);
    if (selected1 && selected2) {
      return 0;
    }
    if (selected1) return 1;
    if (selected2) return -1;
    Column column = sortColumn;
    if (column == null) {
      return 0;
    }
    final Boolean prevForwardSorted = this.prevForwardSorted;
    Column prevSortColumn = this.prevSortColumn;
    final Object value1 = cellValue(o1, column);
    final Object value2 = cellValue(o2, column);
    int result = 0;
    if (value1 == null && value2 != null) {
      result = 1;
    } else if (value2 == null && value1 != null) {
      result = -1;
    } else {
      result = mul * column.getSortOrder().compareValues(value1, value2);
      if (result == 0 && prevSortColumn != null && prevForwardSorted != null) {
        final Object prevValue1 = cellValue(o1, prevSortColumn);
        final Object prevValue2 = cellValue(o2, prevSortColumn);
        if (prevValue1 == null && prevValue2 != null) {
          result = 1;
        } else if (prevValue2 == null && prevValue1 != null) {
          result = -1;
        } else {
          int mul2 = prevForwardSorted ? 1 : -1;
          result = mul2 * prevSortColumn.getSortOrder().compareValues(prevValue1, prevValue2);
        }
      }
    }
    return result;
  }

  /**
   * Gives "u" when unsorted, otherwise the direction sign and the column title, such as "-Price"
   * for a backward sort.
   */
  public String sortSpec() {
    String res = "u";
    if (forwardSorted != null && sortColumn != null) {
      res = (forwardSorted ? "+" : "-") + sortColumn.getTitle();
    }
    return res;
  }

  /**
   * Any exception while reading the cell yields null, so that row sorts like an empty cell.
   */
  public final Object cellValue(ListItem o1, Column column) {
    try {
      return column.getDetailValue(o1);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Sets the state directly, without touching the previous-column fields, the pending flag or the
   * table listener.
   */
  public void setSort(Column sortColumn, Boolean sortDirection, boolean fromTop) {
    this.sortColumn = sortColumn;
    forwardSorted = sortDirection;
    absSorted = fromTop;
  }

  public List sortWithDefault(List items) {
    return sortInternal(items, new DefaultRowComparator());
  }

  /**
   * Only the current sort column is styled as sorted. It animates when a sort is pending and the
   * view supports animation; otherwise the style is set directly, with no background when
   * unsorted. The text passed to setDescriptionByMode is formatted with the direction.
   */
  public void bindHeader(TextView header, final Column column) {
    String headerLabel = column.getCurrentValue();
    if (column.isSortable()) {
      header.setOnClickListener(view -> onHeaderClick(column, view));
      AccessibilityUtils.postColumnSortDelegate(header);
      if (column.equals(sortColumn)) {
        boolean sorting = false;
        if (forwardSorted != null) {
          sorting = true;
        }
        if (sortPending && sorting && header instanceof SortableHeaderView) {
          SortableHeaderView sortingHeader = (SortableHeaderView) header;
          sortingHeader.animateSortChange(animateStartColor, sortedColor, forwardSorted, absSorted);
        } else {
          applyHeaderStyle(header, forwardSorted, absSorted, sorting ? sortedColor : 0);
        }
        // Cleared here so that a later rebind of the same header shows a static style.
        sortPending = false;
        if (forwardSorted != null) {
          headerLabel = AndroidResources.getFormattedString(forwardSorted ? StringIds2.sortedForwardFormat : StringIds2.sortedBackwardFormat, headerLabel);
        }
      } else if (column instanceof WebAppColumn) {
        final WebAppColumn wc = (WebAppColumn) column;
        if (wc.hasHeaderHighlight()) {
          applyHeaderStyle(header, null, false, defaultHeaderColor);
        }
      }
    } else {
      AccessibilityUtils.postColumnDelegate(header);
    }
    BaseUIUtil.setDescriptionByMode(header, headerLabel, column.getLabel());
  }

  public boolean isSorted() {
    return sortColumn != null && forwardSorted != null;
  }

  public final void onHeaderClick(Column column, View view) {
    sortBy(column);
  }

  /**
   * A new column starts forward and non-absolute, and the old column and direction become the
   * tie-breakers. Clicking the same column cycles through forward, backward, then absolute forward
   * and absolute backward if the column supports absolute sorting, then resetDirection. A column
   * without absolute sorting goes straight from backward to resetDirection. In tristate mode the
   * reset means unsorted, and the next click starts forward again.
   */
  public void sortBy(Column c) {
    MessageUtils.logInfo("onSort " + c);
    // Snapshot of all six fields, restored if the table listener rejects the new state.
    Column prevPrevSortColumn = prevSortColumn;
    Boolean prevPrevForwardSorted = this.prevForwardSorted;
    boolean prevPrevAbsSorted = this.prevAbsSorted;
    Column prevSortColumn = sortColumn;
    Boolean prevForwardSorted = forwardSorted;
    boolean prevAbsSorted = absSorted;
    if (!c.equals(prevSortColumn)) {
      this.prevSortColumn = sortColumn;
      sortColumn = c;
      this.prevForwardSorted = forwardSorted;
      forwardSorted = true;
      this.prevAbsSorted = absSorted;
      absSorted = false;
      MessageUtils.logInfo("sorting changed. sortColumn=" + sortColumn + ", prevSortColumn=" + this.prevSortColumn + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + this.prevForwardSorted + ", absSorted=" + absSorted + ", prevAbsSorted=" + this.prevAbsSorted);
    } else {
      if (forwardSorted == null) {
        forwardSorted = true;
      } else if (absSorted) {
        if (forwardSorted) {
          forwardSorted = false;
        } else {
          absSorted = false;
          resetDirection();
        }
      } else if (forwardSorted) {
        forwardSorted = false;
      } else {
        boolean canAbsSort = c instanceof WebAppColumn;
        WebAppColumn waf = null;
        if (canAbsSort) {
          waf = (WebAppColumn) c;
          canAbsSort = waf.supportsAbsSort();
        }
        if (canAbsSort) {
          forwardSorted = true;
          absSorted = true;
        } else {
          resetDirection();
        }
      }
      MessageUtils.logInfo("sorting direction changed. sortColumn=" + sortColumn + ", prevSortColumn=" + this.prevSortColumn + ", forwardSorted=" + forwardSorted + ", prevForwardSorted=" + this.prevForwardSorted + ", absSorted=" + absSorted + ", prevAbsSorted=" + this.prevAbsSorted);
    }
    sortPending = true;
    // A false result restores every field from the snapshot and clears sortPending; onRefresh runs
    // either way.
    boolean actionResult = table.onItemAction(sortColumn, forwardSorted, absSorted, false);
    if (!actionResult) { // Rollback to prev state
      this.prevSortColumn = prevPrevSortColumn;
      this.sortColumn = prevSortColumn;
      this.prevForwardSorted = prevPrevForwardSorted;
      this.forwardSorted = prevForwardSorted;
      this.prevAbsSorted = prevPrevAbsSorted;
      this.absSorted = prevAbsSorted;
      sortPending = false;
    }
    table.onRefresh();
  }

  public Set getExcludedTypes() {
    return excludedTypes;
  }

  /**
   * Rows implementing this carry an integer key, which DefaultRowComparator orders by and reset
   * sets to -1.
   */
  public interface SortKeyed {
    void setSortOrder(int i);

    int getSortOrder();
  }

  /**
   * Clears the column and direction but leaves the previous-column and absolute fields. Setting
   * every SortKeyed key to -1 makes DefaultRowComparator order those rows by selection alone.
   */
  public void reset(List rows) {
    sortColumn = null;
    forwardSorted = null;
    for (int i = 0; i < rows.size(); i++) {
      ListItem item = (ListItem) rows.get(i);
      if (item instanceof SortKeyed) {
        ((SortKeyed) item).setSortOrder(-1);
      }
    }
  }

  /**
   * Re-applies the current state through the listener with its last argument true; when unsorted
   * it only logs.
   */
  public void resort() {
    if (isSorted()) {
      table.onItemAction(sortColumn, forwardSorted, absSorted, true);
    } else {
      MessageUtils.logWarning("SortingModel.resort ignored: isSorted==false");
    }
  }

  public final void resetDirection() {
    if (isTristate()) {
      forwardSorted = null;
    } else {
      forwardSorted = true;
    }
  }

  /**
   * Sorts a copy and leaves the input untouched. A null list gives null, and a null comparator
   * returns the input list itself. If sorting throws, it is retried once on a fresh copy; a second
   * failure logs a warning and returns an unsorted copy.
   */
  public List sortList(List list, Comparator fallbackComparator) {
    if (list == null)
      return null;
    if (fallbackComparator == null) {
      return list;
    }
    List listForSort = new ArrayList(list);
    try {
      listForSort.sort(fallbackComparator);
    }
    catch (Throwable t) {
      // repeat sorting
      try {
        listForSort = new ArrayList(list);
        listForSort.sort(fallbackComparator);
      }
      catch (Throwable t2) {
        // if error - give up
        listForSort = new ArrayList(list);
        MessageUtils.logWarning("SortingModel.sort failed on second attempt with " + t2.getMessage());
      }
    }
    return listForSort;
  }

  public final void applyHeaderStyle(TextView header, Boolean forward, boolean abs, int backgroundColor) {
    if (header instanceof SortableHeaderView) {
      ((SortableHeaderView) header).setSorting(backgroundColor, forward, abs);
    } else {
      header.setBackgroundColor(backgroundColor);
    }
  }

  /**
   * Maps forward to 1 and backward or unsorted to -1, the multiplier that compareRows receives.
   */
  public int direction() {
    return forwardSorted != null && forwardSorted ? 1 : -1;
  }

  /**
   * With no fallback comparator, an unsorted model returns the input list itself, unsorted.
   */
  public List sort(List items) {
    return sortInternal(items, null);
  }

  @Override
  public String toString() {
    return "SortingModel[forwardSorted=" + forwardSorted + "; sortColumn=" + sortColumn + "]";
  }

  /**
   * A sorted model whose column has no sort order logs an error and returns the items unchanged.
   * The fallback comparator is used only while unsorted.
   */
  public final List sortInternal(List items, Comparator fallbackComparator) {
    if (MessageUtils.hasExtLog()) {
      MessageUtils.logInfo("  sort...  sortColumn=" + sortColumn + "; forwardSorted=" + forwardSorted + "; fallbackComparator=" + fallbackComparator);
    }
    if (isSorted()) {
      if (sortColumn.getSortOrder() != null) {
        return sortList(items, new ColumnComparator(direction()));
      } else {
        MessageUtils.logError(String.format("SortingModel.sort: column \"%s\" has no sorter object", sortColumn));
        return items;
      }
    } else {
      return sortList(items, fallbackComparator);
    }
  }

  public class DefaultRowComparator implements Comparator {
    /**
     * A selected row always sorts after an unselected row, and two selected rows are equal. Two
     * SortKeyed rows are ordered by their keys; equal keys compare as 0.
     */
    public int compareSortedFirst(ListItem o1, ListItem o2) {
      final boolean selected1 = tableOf(SortingModel.this).isRowSelected(o1);
      final boolean selected2 = tableOf(SortingModel.this).isRowSelected(o2);
      if (selected1 && selected2) return 0;
      if (selected1) return 1;
      if (selected2) return -1;

      int result = 0;
      // Rows that are not both SortKeyed compare equal, and List.sort is stable, so they keep
      // their input order.
      if (o1 instanceof SortKeyed && o2 instanceof SortKeyed) {
        result = Integer.compare(((SortKeyed) o1).getSortOrder(), ((SortKeyed) o2).getSortOrder());
      }
      return result;
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareSortedFirst((ListItem) o1, (ListItem) o2);
    }
  }

  /**
   * The direction is fixed when the comparator is created, while the column, the previous column
   * and the selection are read live on each comparison.
   */
  public class ColumnComparator implements Comparator {
    public final int direction;

    public ColumnComparator(int direction) {
      this.direction = direction;
    }

    public int compareDirected(ListItem o1, ListItem o2) {
      return SortingModel.this.compareRows(direction, o1, o2);
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareDirected((ListItem) o1, (ListItem) o2);
    }
  }

  public Column getSortColumn() {
    return sortColumn;
  }

  public static TableListener tableOf(SortingModel sortingModel) {
    return sortingModel.table;
  }

  /**
   * Makes the next bindHeader of the sorted column animate.
   */
  public void markDirty() {
    sortPending = true;
  }
}
