/*
 * A ListView adapter that draws ListItems as rows of cells: one cell per Column, plus an optional
 * expander cell from a RowExpander. getView inflates layoutId only for views it cannot reuse,
 * builds their cells with createCells and keeps them in the view's tag. On every call it toggles
 * the collapsed, expanded and highlight views, then lets each cell bind the item. layoutHeaders
 * sizes the header TextViews found in the host from column weights as a share of the screen width,
 * merging the widths of columns covered by a ColumnSpan. The two runnables post change
 * notifications to the UI thread.
 */
package app.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.requests.RequestCallback;
import res.ViewIds;
import app.shared.columnchooser.WebAppColumn;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class TableAdapter2 extends BaseAdapter {
    public final LayoutInflater inflater;
    public final int layoutId;
    public final RowExpander extras;
    /**
     * Row data; getCount, getItem and getView read it by position.
     */
    public ArrayList items;

    public ArrayList columns;
    public final ActivityHost host;

    public TableAdapter2(Activity activity, int layoutId, int initialSize, Column... columns) {
        this(new ActivityHost.DirectActivityHost(activity), layoutId, initialSize, columns);
    }

    public TableAdapter2(ActivityHost activity, int layoutId, int initialSize, Column... columns) {
        host = activity;
        // Sizes of zero or below fall back to a capacity of 12.
        items = new ArrayList(initialSize <= 0 ? 12 : initialSize);
        this.layoutId = layoutId;
        inflater = (LayoutInflater) host.activity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // createExtras runs inside this constructor, before any subclass field initializers; the
        // default returns RowExpander.NONE.
        extras = createExtras();

        setColumns(columns);
    }

    public Activity getActivity() {
        return host.activity();
    }

    public void refreshHeaderWidths() {
        layoutHeaders(BaseUIUtil.getScreenWidth(host.activity()));
    }

    public void layoutHeaders(final int screenWidth) {
        // A width of zero or less leaves all headers unchanged.
        if (screenWidth <= 0) {
            return;
        }

        int currentSpan = 0; // a total span from a starting column
        ViewGroup.LayoutParams marker = null;
        for (Object o : this.columns) {
            Column column = (Column) o;
            int columnId = column.getHeaderId();
            if (columnId == -1) {
                continue; // no header for this column
            }
            final String text = column.getCurrentValue();
            TextView textView = (TextView) host.findViewById(columnId);
            if (textView == null) {
                MessageUtils.logInfo("unable to find header for " + text);
                continue;
            }
            textView.setText(text);
            // Multi-valued columns only get a minimum width, and only when enforced. Their layout
            // params and gravity are left alone, and they do not use up a pending span.
            if (column.hasMultipleValues()) {
                if (column.isMinWidthEnforced()) {
                    // Integer math: weight 33 at 1080 px gives 33 * 1080 / 100 = 356.
                    textView.setMinimumWidth(column.getWeight() * screenWidth / 100);
                }
                continue;
            }

            ViewGroup.LayoutParams params = textView.getLayoutParams();

            // calculate a width
            int columnWidth = column.getWeight() * screenWidth / 100;

            // column is member of a span group
            if (marker != null && currentSpan > 0) {
                // Example at 1000 px: column A with weight 30 and span 2 gets 300 and becomes the
                // marker with currentSpan 1. The next header, B with weight 20, gets width 0 and A
                // grows to 500. currentSpan then reaches 0 and the marker is dropped.
                params.width = 0;
                marker.width += columnWidth;

                if (--currentSpan < 1) {
                    marker = null;
                } // end of span
            } else { // new width
                params.width = columnWidth;

                // check whether we have span on this column
                if (column instanceof Column.ColumnSpan) {
                    Column.ColumnSpan spanColumn = (Column.ColumnSpan) column;
                    // A span of 1 gives currentSpan 0, so no following column is merged.
                    currentSpan = spanColumn.span() - 1;
                    marker = params;
                }
            }

            textView.setGravity(column.getGravity());
        }
    }

    /**
     * Kept as a field, so refreshOnUi posts the same instance each time.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            TableAdapter2.this.notifyDataSetChanged();
        }
    };

    public Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            TableAdapter2.this.notifyDataSetInvalidated();
        }
    };

    public void bindCells(ListItem item, ArrayList cells) {
        for (Object cell : cells) {
            ColumnBase binder = (ColumnBase) cell;
            binder.updateValue(item);
        }
    }

    public void notifyExpansionChanged() {
        extras.resetExpansion(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) items.get(position);
        ArrayList cells;
        // Cells are built only for a newly inflated view and then kept in its tag. Reused views
        // keep those cells, including an expander cell built from the item the view was first made
        // for.
        if (convertView == null) {
            convertView = this.inflater.inflate(layoutId, parent, false);
            cells = createCells(convertView, item);
            convertView.setTag(cells);
        } else
            cells = (ArrayList) convertView.getTag();

        // The collapsed view shows for unselected items and the expanded view for selected ones.
        boolean selected = item.isSelected();
        View collapsedView = convertView.findViewById(ViewIds.COLLAPSED_VIEW);
        if (collapsedView != null) {
            BaseUIUtil.setVisible(collapsedView, !selected);
        }
        View expandedView = convertView.findViewById(ViewIds.EXPANDED_VIEW);
        if (expandedView != null) {
            BaseUIUtil.setVisible(expandedView, selected);
        }

        // Highlighting applies only when an expander is set.
        if (RowExpander.isSet(extras)) {
            View highlightView = convertView.findViewById(ViewIds.HIGHLIGHT_VIEW);
            if (highlightView != null) {
                BaseUIUtil.setHighlighted(highlightView, item.isHighlighted());
            }
        }

        bindCells(item, cells);

        return convertView;
    }

    public ArrayList createCells(View convertView, ListItem item) {
        ArrayList cells = new ArrayList(columns.size());

        // Worked out once for the row and passed to every column.
        boolean isFlexible = WebAppColumn.hasWebAppColumn(columns);
        for (Object o : columns) {
            Column column = (Column) o;
            ColumnBase cellUI = column.createCellFor(convertView, isFlexible);
            cells.add(cellUI);
        }
        RowExpander extras = this.extras;
        // The expander cell, if any, goes after all column cells, so cell i still matches column
        // i.
        if (extras != null) {
            ColumnBase cellUI = extras.createExpanderHolder(convertView, item);
            if (cellUI != null) {
                cells.add(cellUI);
            }
        }
        return cells;
    }

    public void expandItemAt(int position) {
        extras.expandAt(position, items);
    }

    public ListItem getExpandedItem() {
        return extras.getExpandedRow(items);
    }

    @Override
    public ListItem getItem(int position) {
        return (ListItem) items.get(position);
    }

    public ListItem getItemAt(int position) {
        return (ListItem) items.get(position);
    }

    public RowExpander createExtras() {
        return RowExpander.NONE;
    }

    public void refreshOnUi() {
        getActivity().runOnUiThread(refreshRunnable);
    }

    @Override
    public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated();
    }

    public void invalidateOnUi() {
        // The thread check runs on the calling thread, before the post.
        BaseUIUtil.checkUiThread();
        getActivity().runOnUiThread(invalidateRunnable);
    }

    public void addExpander(RequestCallback chart) {
        extras.applyExpanderData(chart, items, host);
    }

    public ArrayList getItems() {
        return items;
    }

    /**
     * Copies into a new list; layoutHeaders and createCells walk it in this order.
     */
    public void setColumns(Column... columns) {
        this.columns = new ArrayList(columns.length);
        Collections.addAll(this.columns, columns);
    }
}
