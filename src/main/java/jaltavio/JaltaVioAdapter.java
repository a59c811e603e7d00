package jaltavio;

import android.content.Context;

import app.activity.base.ActivityHost;
import app.orders.ui.OrderListAdapter;
import app.orders.ui.RefreshableList;
import app.shared.ui.table.ColumnLayout;
import app.sorting.SortingModel;
import fix.tag.FieldTags;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The orders list adapter of the orders screens ({@link OrderListAdapter}) with its sort and filter
 * steps under the names subclasses override: the sorting model is made by
 * {@link #createSortingModel}, the rows are sorted by {@link #sortRows} into the sorted rows and
 * filtered by {@link #applyFilters}; the base table's resort/filter passes go through them.
 */
public class JaltaVioAdapter extends OrderListAdapter {

    /** setupAdapter ran: the subclass's own fields (its sort type, search listener) are set. */
    private boolean setUp;

    public JaltaVioAdapter(ActivityHost activity, RefreshableList list, int layoutId, ColumnLayout columnLayout) {
        super(activity, list, layoutId, columnLayout);
    }

    /**
     * First sort and filter of the rows. The sorting model is made inside the base constructor,
     * before a subclass's own fields are set, so a subclass calls this at the end of its
     * construction.
     */
    public void setupAdapter() {
        setUp = true;
        sortRows();
        applyFilters();
    }

    @Override
    public final SortingModel createBinder(Context context) {
        return createSortingModel(context);
    }

    /** The sorting model of the list (called from the base constructor). */
    public SortingModel createSortingModel(Context context) {
        return new JaltaVioSortingModel(context, this);
    }

    public SortingModel getSortingModel() {
        return getBinder();
    }

    /** The rows as last sorted; null until the first sort. */
    public List getSortedRows() {
        return m_sortedRows;
    }

    public void setSortedRows(List rows) {
        m_sortedRows = rows;
    }

    /** The base constructor's first pass (before setupAdapter) sorts as the base table does. */
    @Override
    public void resortRows() {
        if (setUp) {
            sortRows();
        } else {
            super.resortRows();
        }
    }

    /** Sorts the rows with the sorting model (the base table's sort). */
    public void sortRows() {
        super.resortRows();
    }

    @Override
    public boolean applyFilter() {
        return setUp ? applyFilters() : super.applyFilter();
    }

    /** Filters the sorted rows with the filter set; true when the number of shown rows changed. */
    public boolean applyFilters() {
        return super.applyFilter();
    }

    /** Sorts and filters the rows again (after the sort order changed) and refreshes the list. */
    public void refreshSortedRows() {
        sortRows();
        applyFilters();
        notifyChange();
    }

    /**
     * The orders sorting model with the order fields its sort reads ({@link #requiredTags}): the
     * base order comparator ranks rows by order id, parent order and sequence number.
     */
    public static class JaltaVioSortingModel extends OrderSortedList {
        public JaltaVioSortingModel(Context context, JaltaVioAdapter adapter) {
            super(context, adapter);
        }

        /** Ids of the order fields the rows must carry for this sort. */
        public Set<Integer> requiredTags() {
            Set<Integer> tags = new LinkedHashSet<>();
            tags.add(FieldTags.ORDER_ID.tagId());
            tags.add(FieldTags.PARENT_ORDER_ID.tagId());
            tags.add(FieldTags.SEQUENCE_NUMBER.tagId());
            return tags;
        }
    }
}
