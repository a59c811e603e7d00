/*
 * Table adapter for the orders list that gives filter, empty and OCA group rows their own view
 * types, layouts and column layouts, and leaves ordinary rows to the base adapter. Its sorting
 * model sorts only unselected rows and appends the selected ones, and shows or hides a toggleable
 * column as sorting moves to or away from it. It also keeps at most one selected row, uses order
 * ids as item ids, allows pacing based on the model's kept order keys, and buffers added and
 * removed order ids until applyChanges rebuilds the table.
 */
package app.orders.ui;

import android.content.Context;

import app.sorting.OrderComparator;
import app.sorting.SortingModel;
import app.tablemodel.ListItem;
import orders.list.FilteredOrdersLogic;
import res.LayoutIds;
import app.activity.base.ActivityHost;
import app.shared.ui.table.BaseLayoutManager;
import app.shared.ui.table.BaseTableAdapter;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnLayout;
import app.shared.ui.table.GroupHeaderColumn;
import app.shared.ui.table.ImageColumn;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.SimpleCellColumn;
import app.shared.ui.table.TableAdapter;
import app.shared.ui.table.Toggleable;
import utils.MessageUtils;
import utils.OrderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OrderListAdapter extends TableAdapter {
    /**
     * Sorting model whose tri-state flag can be pinned by sortBy through pendingChecked; null lets
     * the inherited isTristate decide.
     */
    public static class OrderSortedList extends SortingModel {
        public Boolean pendingChecked;
        public OrderSortedList(Context context, BaseTableAdapter adapter) {
            super(context, adapter);
        }

        /**
         * Static bridge that lets the anonymous comparator in createComparator call compareRows on
         * the outer list.
         */
        public static int compareInOrder(OrderSortedList list, int direction, ListItem first, ListItem second) {
            return list.compareRows(direction, first, second);
        }

        @Override
        public boolean isTristate() {
            return pendingChecked == null ? super.isTristate() : pendingChecked;
        }

        @Override
        public void sortBy(Column column) {
            Column sortColumn = getSortColumn();
            if(column instanceof Toggleable && ((Toggleable) column).isEnabled()) {
                Toggleable toggleableColumn = (Toggleable) column;
                if(sortColumn == column) {
                    if(direction() == -1) {
                        toggleableColumn.show();
                        pendingChecked = toggleableColumn.isVisible() ? null : Boolean.FALSE;
                    }
                } else {
                    toggleableColumn.show();
                }
            } else {
                pendingChecked = null;
                if(sortColumn instanceof Toggleable && ((Toggleable) sortColumn).isEnabled()) {
                    ((Toggleable) sortColumn).hide();
                }
            }
            super.sortBy(column);
        }
        @Override
        public List sort(List list) {
            OrderComparator comparator = createComparator();
            List selectedItems = new ArrayList<>();
            List unselectedItems = new ArrayList<>();
            for(OrderRow item : (List<OrderRow>) list) {
                if(item.isSelected()) {
                    selectedItems.add(item);
                } else {
                    unselectedItems.add(item);
                }
            }
            comparator.setItems(new ArrayList<>(unselectedItems));
            List sorted = new ArrayList<>(sortList(unselectedItems, comparator));
            if(MessageUtils.isNotEmpty(selectedItems)) {
                sorted.addAll(selectedItems);
            }
            return sorted;
        }

        public OrderComparator createComparator() {
            // Once a sort column is set (isSorted), rank comparison goes through compareRows with
            // the current direction; otherwise the comparator's default rank order applies. Both
            // nodes must be OrderRow instances.
            return new OrderComparator() {
                @Override
                public int compareByRank(OrderNode o1, OrderNode o2) {
                    int result;
                    if(OrderSortedList.this.isSorted()) {
                        OrderSortedList sortedList = OrderSortedList.this;
                        result = compareInOrder(sortedList, sortedList.direction(), (OrderRow) o1, (OrderRow) o2);
                    } else {
                        result = super.compareByRank(o1, o2);
                    }
                    return result;
                }
            };
        }
    }

    /**
     * One single-column layout per special row type, chosen by factoryOf: an image column for
     * FilterRow, a group header column for OCA group rows and a simple cell column for EmptyRow.
     */
    public final ColumnLayout orderFactory = new ColumnLayout(ColumnLayout.singletonList(new ImageColumn()));
    public final ColumnLayout detailFactory = new ColumnLayout(ColumnLayout.singletonList(new GroupHeaderColumn()));
    public final ColumnLayout statusFactory = new ColumnLayout(ColumnLayout.singletonList(new SimpleCellColumn()));

    public OrderListAdapter(ActivityHost activity, RefreshableList mode_) {
        this(activity, mode_, LayoutIds.ordersRow, BaseLayoutManager.getOrdersLayout());
    }

    public OrderListAdapter(ActivityHost activity, RefreshableList list, int layoutId, ColumnLayout columnLayout) {
        super(activity, list, layoutId, columnLayout);
    }

    @Override
    public boolean isPacingAllowed() {
        List visibleRows = getVisibleRows();
        SortingModel sortingModel = getOrderAdapter();
        RefreshableList mode_ = (RefreshableList) getTableModel();
        // With no table model, no visible rows or no sorting model there is nothing to match, so
        // pacing is allowed.
        if(mode_ == null || visibleRows.isEmpty() || sortingModel == null) {
            return true;
        }
        Set<String> pendingOrders = ((FilteredOrdersLogic) mode_.getOrdersLogic()).getOrderModel().getKeySet();
        // Pacing is allowed only if some visible order row is among the model's kept orders (keys
        // as text); a null key set blocks it.
        return pendingOrders != null && ((List<?>) visibleRows).stream().anyMatch(row -> row instanceof OrderRow
                && ((OrderRow) row).getOrder() != null
                && pendingOrders.contains(String.valueOf(((OrderRow) row).getOrder().getKey())));
    }

    @Override
    public SortingModel createBinder(Context context) {
        return new OrderSortedList(context, this);
    }

    public RecordTableModel createDetailModel(TableAdapter adapter) {
        return null;
    }

    /**
     * Row type, column layout and layout id all cast the item to OrderRow and dispatch through
     * itemTypeOf, factoryOf and layoutOf, which test the same three subclasses before falling back
     * to the inherited choice.
     */
    @Override
    public int getRowViewType(ListItem listItem) {
        return itemTypeOf((OrderRow) listItem);
    }

    @Override
    public ColumnLayout getRowLayout(ListItem listItem) {
        return factoryOf((OrderRow) listItem);
    }

    @Override
    public long getItemId(int position) {
        // The order id is the item id; any failure, such as a position outside the active rows, a
        // non-OrderRow item or an exception from orderId, falls back to the inherited id.
        try {
            return ((OrderRow) getActiveRows().get(position)).orderId();
        } catch (Exception e) {
            return super.getItemId(position);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Android adapters require every view type to be below this count; types 1 to 3 go to the
        // special rows in itemTypeOf, so inherited types for ordinary rows must also stay below 4.
        return 4;
    }
    public int itemTypeOf(OrderRow orderRow) {
        if(orderRow instanceof FilterRow) {
            return 1;
        }
        if(orderRow instanceof EmptyRow) {
            return 2;
        }
        if(orderRow instanceof JaltaVioOCAGroupRow) {
            return 3;
        }
        int originalItemType = super.getRowViewType(orderRow);
        return originalItemType;
    }

    @Override
    public int getRowLayoutId(ListItem listItem) {
        return layoutOf((OrderRow) listItem);
    }

    @Override
    public boolean hasStableIds() {
        // Matches getItemId, which keys rows by their order id.
        return true;
    }

    public ColumnLayout factoryOf(OrderRow orderRow) {
        if(orderRow instanceof FilterRow) {
            return orderFactory;
        }
        if(orderRow instanceof EmptyRow) {
            return statusFactory;
        }
        if(orderRow instanceof JaltaVioOCAGroupRow) {
            return detailFactory;
        }
        return super.getRowLayout(orderRow);
    }
    @Override
    public boolean isEnabled(int position) {
        return !((OrderRow) getActiveRows().get(position)).isSelected();
    }
    public int layoutOf(OrderRow orderRow) {
        int layoutId;
        if(orderRow instanceof FilterRow) {
            layoutId = LayoutIds.filterRow;
        } else if(orderRow instanceof EmptyRow) {
            layoutId = LayoutIds.emptyRow;
        } else if(orderRow instanceof JaltaVioOCAGroupRow) {
            layoutId = LayoutIds.ocaGroupRow;
        } else {
            layoutId = super.getRowLayoutId(orderRow);
        }
        return layoutId;
    }

    public RefreshableList getOrderList() {return (RefreshableList) getTableModel();}
    /** The order rows shown by the table. */
    @SuppressWarnings("unchecked")
    public List<OrderRow> getItems() {
        return (List<OrderRow>) getRows();
    }
    public OrderSortedList getOrderAdapter() {
        return (OrderSortedList) super.getBinder();
    }
    public void refreshData() {
        updateRowsIfNeeded(false, false);
    }

    @Override
    public void notifyChange() {
        // Rows are brought up to date before listeners are notified, so they read the refreshed
        // rows.
        refreshData();
        super.notifyChange();
    }

    @Override
    public void refreshTable() {
        // The selection is cleared before the rows are rebuilt, and the inherited refresh runs
        // last.
        setSelectedRow(null);
        refreshAndNotify();
        super.refreshTable();
    }

    @Override
    public boolean onItemAction(Column column, Boolean initToggleState, boolean resetSort, boolean flag) {
        // After the inherited action the sort is saved under the column's title with the given
        // toggle state; the method always reports the action as handled.
        super.onItemAction(column, initToggleState, resetSort, flag);
        saveSort(null, column.getTitle(), initToggleState);
        return true;
    }

    /**
     * Order ids that joined or left the list while the screen was away; the orders screen puts
     * them into its list logic on resume and then calls applyChanges.
     */
    public static class PendingActions {
        /**
         * Both lists are handed out mutable through their getters, so callers add ids to them
         * directly; clear empties both together.
         */
        private final List<Long> addedOrderIds = new ArrayList<>();
        private final List<Long> removedOrderIds = new ArrayList<>();

        public List<Long> getAddedOrderIds() {
            return addedOrderIds;
        }

        public List<Long> getRemovedOrderIds() {
            return removedOrderIds;
        }

        public void clear() {
            addedOrderIds.clear();
            removedOrderIds.clear();
        }
    }

    private final PendingActions pendingActions = new PendingActions();

    public PendingActions getPendingActions() {
        return pendingActions;
    }

    /** Only the given row is selected (null: none), as BaseTableAdapter reads row.isSelected(). */
    public void setSelectedRow(ListItem selectedRow) {
        // Selection is by identity and covers visible rows only; rows outside that set keep their
        // flag. A null row, or isSelectable returning false, clears every visible row.
        for (Object row : getVisibleRows()) {
            ((ListItem) row).setSelected(row == selectedRow && isSelectable());
        }
    }

    /** Rows of this list can be selected (setSelectedRow marks one); lists whose rows only open a sheet say no. */
    public boolean isSelectable() {
        return true;
    }

    /** The pending ids are in the list logic now: they are dropped and the table is rebuilt. */
    public void applyChanges() {
        // The buffered ids are dropped before refreshTable, so the rebuild starts with an empty
        // buffer.
        pendingActions.clear();
        refreshTable();
    }
}
