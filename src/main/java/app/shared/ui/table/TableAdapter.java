package app.shared.ui.table;

import android.app.Activity;

import java.util.List;

import app.activity.base.ActivityHost;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ItemVector;
import app.tablemodel.ListItem;
import utils.MessageUtils;

// - Adapter with ability to act as list model for widgets
//
public class TableAdapter extends LabeledColumn implements TableController
{
    public TableAdapter(ActivityHost host, RecordTableModel model, int resourceId, ColumnLayout cl)
    {
        super(host, resourceId, cl);
        // Hosts that are not a RowScroller get NO_OP, which onPositionChanged checks to skip all
        // work.
        this.host = host instanceof RowScroller ? (RowScroller) host : RowScroller.NO_OP;

        // createModel is overridable and runs inside this constructor, before subclass fields are
        // initialised.
        this.model = model == null ? createModel(this) : model;
        notifyChange();
    }
    
    public TableAdapter(ActivityHost host, RecordTableModel model, int resource, Column ... c)
    {
       this(host, model, resource, new ColumnLayout(ColumnLayout.toList(c)));
    }
    
    public TableAdapter(Activity act, RecordTableModel model, int resource, Column ... c)
    {
       this(act, model, resource, new ColumnLayout(ColumnLayout.toList(c)));
    }
    
    public TableAdapter(Activity act, RecordTableModel model, int resource, ColumnLayout cl)
    {
        super(act, resource, cl);
        
        this.host = act instanceof RowScroller ? (RowScroller) act : RowScroller.NO_OP;
        this.model = model == null ? createModel(this) : model;
        notifyChange();
    }

    /** The expanded row's data arrived: it is applied to the expanded row. */
    @Override
    public void applyExpandedRowData(TableCell table)
    {
       setRowExpander(table);
    }
    
    /** The row changed: it is redrawn if visible. */
    @Override
    public void redrawRow(ListItem row)
    {
       notifyRowUpdated(row);
    }

    //- The model's events (as RecordTableModel fires them) and the expand requests, handled as the
    //- fixed-column adapter (BaseFixedColumnTableRowAdapter / RecyclerTableAdapter) does.

    @Override
    public boolean isExpandableAt(int position)
    {
        return m_expandLogic.isExpandable(position, getActiveRows());
    }

    @Override
    public boolean expandAt(int position)
    {
        return m_expandLogic.expandAt(position, getActiveRows());
    }

    /** Expands the row with the key (rowIndex is the position hint) and redraws. */
    @Override
    public void showMessage(final String key, final int rowIndex)
    {
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                m_expandLogic.expandByKey(getActiveRows(), key, rowIndex);
                notifyChange();
            }
        });
    }

    /** All rows changed. */
    @Override
    public void onResume()
    {
        notifyChange();
    }

    /** One row changed. */
    @Override
    public void scrollToPosition(int row)
    {
        notifyRowChanged(row);
    }

    /** Several rows changed. */
    @Override
    public void setColumnIds(int[] rows)
    {
        notifyRowsChanged(rows);
    }

    @Override
    public void refresh()
    {
        refreshTable();
    }

    @Override
    public String getText()
    {
        return model.getStatusText();
    }

    public List getRows()
    {
        return getCurrentRows();
    }

    /**
     * Returns {@code true} when this adapter is bound to model and
     * lives in active state.
     *
     */
    public boolean isBoundActive()
    {
        // Inactive once another listener takes over the model, even while bound, so reads fall
        // back to cachedRows.
        return bound && model.getListener() == this;
    }

    //- Fields --

    public boolean bound;
    public        ItemVector   cachedRows = new ItemVector();

    public final RecordTableModel model;
    public final RowScroller      host;


    public void refreshRows()
    {
        setRows(getCurrentRows());
    }

    /**
     * Invoked on the UI thread by {@link #setPending(boolean, int, Runnable)}; does nothing by default.
     *
     */
    public void dispatchDeferred(boolean trigger, int delay, Runnable act)
    {}

    /**
     * Runs {@link #dispatchDeferred(boolean, int, Runnable)} on the UI thread.
     * 
     */
    @Override
    public void setPending(final boolean flash, final int delay, final Runnable act)
    {
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                dispatchDeferred(flash, delay, act);
            }
        });
    }

    //- Interface --

    @Override
    public void onPositionChanged(final int row)
    {
        if (host == RowScroller.NO_OP)
            return;

        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                host.scrollTo(row);
            }
        });
    }

    @Override
    public void clearSelection()
    {
        // Rows are read when the runnable runs on the UI thread, not at call time.
        if (RowExpander.isSet(m_expandLogic))
            runOnUi(new Runnable()
            {
                @Override
                public void run()
                {
                    m_expandLogic.collapseAll(getCurrentRows());
                }
            });
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        // test if updated by worker thread
    	
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }
    
    //- TableController --

    @Override
    public void reload()
    {
        // Bound and listener are set before requery so that callbacks during the query see an
        // active adapter.
        bound = true;
        assignViewIds();
        model.setListener(this);
        model.refreshAll();
        
        MessageUtils.logWithFlag("Table model bind done", true);
    }

    @Override
    public void release()
    {
        // The snapshot must be taken while still bound. Once bound is false, getCurrentRows
        // returns cachedRows itself, which was just cleared.
        if (isBoundActive())
        {
            cachedRows.clear();
            cachedRows.addAll(getCurrentRows());
        }
        bound = false;
        unbindViews();
        if (model.getListener() == this)
            model.setListener(null);
        
        MessageUtils.logWithFlag("Table model unbind done", true);
    }
    
    /**
     * Bind hook (reload): a table with views of its own (AccountTable's switcher pages) gives them their ids here, so
     * only the bound table's views carry them. Nothing to do for a plain table.
     */
    public void assignViewIds()
    {
    }

    /** Unbind hook (release): the counterpart of assignViewIds, the own views give their ids up. */
    public void unbindViews()
    {
    }

    /** The model was cleared: all rows are drawn again (tables that show an empty state override it). */
    @Override
    public void notifyInvalidated()
    {
        notifyChange();
    }

    @Override
    public RecordTableModel getRoot()
    {
        return model;
    }

    public RecordTableModel getTableModel()
    {
        return model;
    }

    /** The rows shown: the model's while bound and active, else the cached copy. */
    @Override
    public List loadRows()
    {
        return getCurrentRows();
    }


    //- Hierarchy --

    /**
     * Factory for record table model.
     * 
     */
    public RecordTableModel createModel(TableAdapter adapter)
    {
        return createTableModel(adapter);
    }

    /**
     * The same factory under the name some tables override (OrdersTable, AlraFenAdapter, AlertsAdapter).
     */
    public RecordTableModel createTableModel(TableAdapter adapter)
    {
        return new RecordTableModel(adapter);
    }

    /**
     * Returns the selected index of the last column that has multiple values, or 0.
     *
     */
    public int findSelectedId()
    {
        // The last matching column wins, and 0 is returned when none match.
        int order = 0;
        for (Column c : (List<Column>) getDefaultColumns())
            if (c.hasMultipleValues())
                order = c.getSelectedIndex();
        
        return order;
    }

    /**
     * Returns the current value of the last column that has multiple values, or null.
     *
     */
    public String findSelectedKey()
    {
        String key = null;
        for (Column c : (List<Column>) getDefaultColumns())
            if (c.hasMultipleValues())
                key = c.getCurrentValue();
        
        return key;
    }

    /**
     * Sets the value of the first column that has multiple values.
     *
     */
    public void setSelectedKey(String key)
    {
        // The first matching column wins, unlike the find methods. updateState runs only when a
        // column matched.
        for (Column c : (List<Column>) getDefaultColumns())
            if (c.hasMultipleValues())
            {
                c.selectValue(key);
                notifyChange();
                break;
            }
    }
    

    /**
     * Returns the current entry of the current rows.
     * 
     */
    public ListItem getCurrentEntry()
    {
        return findExpandedRow(getCurrentRows());
    }

    /**
     * Returns the model's rows while bound and active, otherwise the cached copy.
     * 
     */
    public ItemVector getCurrentRows()
    {
        return isBoundActive() ? model.getItems() : cachedRows;
    }
}
