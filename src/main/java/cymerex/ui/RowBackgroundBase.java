package cymerex.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import app.root.UiHelper;
import app.tablemodel.ListItem;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.ui.table.CellHolder;

// base cell holder class for the partitioned portfolios rows - takes care of animation
public abstract class RowBackgroundBase extends CellHolder {
    // root view of the row
    public final View itemView;
    // first row type this holder was bound to
    public CymeRexRowType rowType;
    /**
     * Looked up lazily by getContentView.
     */
    public View contentView;

    /**
     * -1 means "not measured". It is reset at progress 0 and 1, so the next animation measures
     * again.
     */
    public int cachedHeight = -1;
    /**
     * Read once when the holder is created.
     */
    public int availableWidth = UiHelper.getAppDisplayMetrics().widthPixels;

    /**
     * This is a helper class for viewHolder. It allows for applying transformations to multiple views
     * in a group.
     */
    public static class RowViewSet {
        // all views in this set
        public List<View> views;
        public ViewGroup.LayoutParams layoutParams;
        public int height;

        public RowViewSet() {
            views = new ArrayList<View>();
        }

        /**
         * Measures each view at most its width, with height unbounded. Views not laid out yet
         * (width 0) use parentWidth. An empty set returns 0.
         */
        public int measureMaxHeight(int parentWidth) {
            int maxHeight = 0;
            for (View view : views) {
                int w = view.getWidth();
                if (w <= 0) {
                    w = parentWidth;
                }
                view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                int h = view.getMeasuredHeight();
                maxHeight = Math.max(maxHeight, h);
            }
            return maxHeight;
        }

        public int getVisibility() {
            // The first view stands for the whole set. The set always has one after setFirstView,
            // so get(0) succeeds after applyRowLayout.
            return views.get(0).getVisibility();
        }

        /**
         * Restarts the set with view and src. Any views added earlier are dropped.
         */
        public void addView(View view, View src, ViewGroup.LayoutParams p, int h) {
            setFirstView(view, p, h);
            views.add(src);
        }

        /**
         * Clears the set and starts it with the given view
         */
        public void setFirstView(View view, ViewGroup.LayoutParams p, int h) {
            // clear previous views
            views.clear();
            // add the first view again
            views.add(view);

            this.layoutParams = p;
            this.height = h;
        }

        public void setHeight(int height) {
            for (View view : views) {
                // Each view must already have layout params. The new height only takes effect once
                // applyLayoutParams runs.
                view.getLayoutParams().height = height;
            }
        }

        public void setVisibility(int visibility) {
            for (View view : views) {
                view.setVisibility(visibility);
            }
        }

        public void applyLayoutParams() {

            for (View view : views) {
                // Setting the same params again makes the view request layout, so the changed
                // height is applied.
                view.setLayoutParams(view.getLayoutParams());
            }
        }
    }

    // helper for laying out multiple views visually as one
    public RowViewSet layoutHelper = new RowViewSet();

    // sizes the row views according to the animation progress of the row
    public final void applyRowLayout(final View view, CymeRexRow row) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int height = lp.height;
        // start the set with the given view
        layoutHelper.setFirstView(view, lp, height);

        // now see if we should animate row or space
        PartitionedRowsAnimation pa = row.getDetail();
        if (pa == null) {
            // no animation: wrap content
            layoutHelper.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {

            CymeRexRowType rowType = row.getRowType();

            // Runs before configureRow, so subclasses can reset state before views join the set.
            prepareRow(row, pa, rowType);

            // let subclasses add views to the set
            configureRow(layoutHelper, pa, row);

            float rowProgress = pa.getRowProgress(row);
            // Exact float checks. Progress is expected to run from 0 to 1 with both ends reached
            // exactly.
            if (rowProgress == 0f) {
                // collapsed rows keep a height of 1 pixel
                layoutHelper.setHeight(1);
                cachedHeight = -1;
            } else if (rowProgress == 1f) {
                // fully expanded rows wrap their content
                layoutHelper.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                cachedHeight = -1;
            } else {
                // measure the full height once and scale it by the progress
                layoutHelper.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                if (cachedHeight == -1) {
                    cachedHeight = layoutHelper.measureMaxHeight(availableWidth);
                }
                // Example: a cached height of 200 at progress 0.25 gives 50. The result never
                // drops below the 1 pixel used for collapsed rows.
                int mh = Math.max((int) (cachedHeight * rowProgress), 1);
                layoutHelper.setHeight(mh);
            }

            // Uses the type of the row being bound, not this.rowType.
            if (rowType == CymeRexRowType.WIZARD) {
                int oldVisibility = layoutHelper.getVisibility();
                // Only wizard rows become GONE when collapsed; other rows stay visible at 1 pixel.
                int newVisibility = rowProgress == 0f ? View.GONE : View.VISIBLE;
                if (newVisibility != oldVisibility) {
                    layoutHelper.setVisibility(newVisibility);
                }
            }

            applyExtraLayout(layoutHelper, pa, rowProgress);
        }

        // apply changes
        layoutHelper.applyLayoutParams();
    }

    @Override
    public View getAdditionalView(final View parent, ListItem listItem) {
        if (listItem instanceof CymeRexRow) {
            CymeRexRow row = (CymeRexRow) listItem;
            return getViewForType(row.getRowType());
        } else {
            return null;
        }
    }

    @Override
    public void updateValue(ListItem listItem) {
        if (listItem instanceof CymeRexRow) {
            CymeRexRow row = (CymeRexRow) listItem;
            bind(row);
        }
    }

    /**
     * Stores the first row type, lets the subclass create the row view and lays it out
     */
    public final void bind(CymeRexRow row) {

        // this.rowType keeps the first type, so getRowType and toString still report it after
        // binding a row of another type.
        CymeRexRowType rowType = row.getRowType();
        // only the first bound type is kept
        if (this.rowType == null) {
            this.rowType = rowType;
        }

        View view = createRowView(row, rowType);
        // A null view (e.g. pie rows) skips layout and the animation sizing.
        if (view != null) {
            applyRowLayout(view, row);
        }
    }

    /**
     * Returns the row view for the given type, or null if there is nothing to lay out
     */
    public abstract View createRowView(CymeRexRow row, CymeRexRowType rowType);

    /**
     * Returns the additional view for the given row type. Default is null.
     */
    public View getViewForType(CymeRexRowType rowType) {
        return null;
    }

    /**
     * Called before the row is laid out for an animation. Does nothing by default.
     */
    public void prepareRow(CymeRexRow row, PartitionedRowsAnimation detail, CymeRexRowType rowType) {
    }

    /**
     * Lets subclasses configure the view set before it is measured. Does nothing by default.
     */
    public void configureRow(RowViewSet views, PartitionedRowsAnimation pa, CymeRexRow row) {
    }

    /**
     * Called after the heights are set, before the layout params are applied. Does nothing by default.
     */
    public void applyExtraLayout(RowViewSet layoutHelper, PartitionedRowsAnimation pa, float progress) {
    }

    @Override
    public String toString() {
        return "BasePartitionPortfolioRowViewHolder[rowType=" + rowType + "]";
    }

    /**
     * Returns the content view of the row, looked up lazily
     */
    public View getContentView() {
        if (contentView == null) {
            // Stays null if the layout has no CONTENT view, and the lookup is retried on the next
            // call.
            contentView = itemView.findViewById(R.id.CONTENT);
        }
        return contentView;
    }

    public CymeRexRowType getRowType() {
        return rowType;
    }

    public RowBackgroundBase(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
