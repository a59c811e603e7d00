/*
 * Base for table adapters whose rows are kept in the items list, which loadRows returns as is. The
 * changed flag starts true and is set again by every notifyChange. getColumnIds flattens the field
 * ids of the default columns that implement WidthsProvider, dropping Integer.MAX_VALUE entries.
 * Invalidation first checks that it runs on the UI thread.
 */
package app.shared.ui.table;

import java.util.ArrayList;
import java.util.List;

import app.activity.base.BaseUiActivity;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;

/**
 * a column based model for the table
 */
public abstract class ColumnListBase extends LabeledColumn {

    /**
     * loadRows hands out this same instance, so changes to this list are exactly what the adapter
     * sees.
     */
    public final ArrayList items = new ArrayList<ListItem>(12);

    /**
     * Starts true so the first pass treats the data as changed; nothing in this class resets it.
     */
    public boolean changed = true;

    /**
     * @param activity caller
     * @param lay      layout id
     * @param columns  columns
     */
    public ColumnListBase(BaseUiActivity activity, int lay, ColumnLayout columns) {
        // Wraps the BaseUiActivity in a BaseActivityHost so both constructors end up on the
        // host-based path.
        this(new ActivityHost.BaseActivityHost(activity), lay, columns);
    }

    public ColumnListBase(ActivityHost activity, int lay, ColumnLayout columns) {
        super(activity, lay, columns);
    }

    public List getColumnIds() {
        List ls = new ArrayList();
        for(Column column : (List<Column>) getDefaultColumns()) {
            if (column instanceof WidthsProvider) {
                WidthsProvider p = (WidthsProvider) column;
                for(Integer i : p.getWidths()) {
                    // For example, {4, MAX_VALUE, 70} adds 4 and 70; duplicates across columns are
                    // kept.
                    if (i != Integer.MAX_VALUE) ls.add(i);
                }
            }
        }
        return ls;
    }


    @Override
    public List loadRows() {
        return items;
    }

    @Override
    public void notifyDataSetInvalidated() {
        // The thread check runs before the base invalidation.
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyChange() {
        changed = true;
        super.notifyChange();
    }
}
