package app.clicks;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.ColorIds;
import res.ViewIds;
import app.shared.util.BaseUIUtil;

/**
 * Row holder whose horizontal list reports its scroll state to a callback, so the position can be
 * restored when the row is bound again.
 */
public class SortHeaderHolder     extends RecyclerView.ViewHolder
                                  implements MonthHolder.MonthClickListener {

    /**
     * The horizontal list shown in this row
     */
    public RecyclerView recycler;

    public TextView labelView;

    public TextView valueView;

    public TextView noteView;

    /**
     * The layout manager of the horizontal list
     */
    public LinearLayoutManager layoutManager;

    /**
     * The precalculated background color of a non-selected row
     */
    public int unselectedColor;

    /**
     * The precalculated background color of a selected row
     */
    public int selectedColor;

    /**
     * The layer for color highlighting
     */
    public View rowView;

    /**
     * The listener that gets the scroll state of the list so it can be restored when needed
     */
    public ScrollCallback listener;

    public SortHeaderHolder(RelativeLayout layout, Context context, ScrollCallback listener) {
        super(layout);
        // Both colors are read once here, so setSelected only swaps a background and does no theme
        // lookup per call.
        unselectedColor = BaseUIUtil.getViewThemeColor(layout, ColorIds.rowColor);
        selectedColor = BaseUIUtil.getViewThemeColor(layout, ColorIds.selectedRowColor);
        rowView = layout.findViewById(ViewIds.rowHighlight);
        labelView = layout.findViewById(ViewIds.label);
        valueView = layout.findViewById(ViewIds.value);
        noteView = layout.findViewById(ViewIds.note);
        recycler = layout.findViewById(ViewIds.itemsList);
        // Fixed size lets the list skip relayout when its adapter content changes.
        recycler.setHasFixedSize(true);
        recycler.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recycler.setLayoutManager(layoutManager);
        // State is saved only when scrolling settles, not on every frame of a fling.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The listener is assigned at the end of the constructor; an idle event can
                    // only come after construction, so it is set by then.
                    reportState(layoutManager.onSaveInstanceState());
                }
                super.onScrollStateChanged(recyclerView, scrollState);
            }
        });
        this.listener = listener;
    }

    public static LinearLayoutManager layoutManagerOf(SortHeaderHolder holder) {
        return holder.layoutManager;
    }

    /**
     * Colors the highlight layer, not the row layout itself.
     */
    public void setSelected(boolean selected) {
        rowView.setBackgroundColor(selected ? selectedColor : unselectedColor);
    }

    public TextView getValueView() {
        return valueView;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public TextView getLabelView() {
        return labelView;
    }

    /**
     * Keys the saved state by this row's layout position; that position can go stale if rows move
     * before the callback runs.
     */
    public void reportState(Parcelable parcelable) {
        listener.saveState(getLayoutPosition(), parcelable);
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    public TextView getNoteView() {
        return noteView;
    }

    @Override
    public void onMonthClicked(int position) {
        // The list is asked to scroll first, then the listener is told; the scroll still animates
        // after the call returns.
        recycler.smoothScrollToPosition(position);
        listener.onPositionScrolled(getLayoutPosition(), position);
    }

    public interface ScrollCallback {

        /**
         * Saves the state of the layout manager so it can be restored when needed
         *
         * @param position the position of this row
         * @param parcelable the saved state of the layout manager for this row
         */
        void saveState(int position, Parcelable parcelable);

        /**
         * Called after the list of a row was scrolled to a clicked item
         *
         * @param position the position of this row
         * @param monthPosition the position of the item that was clicked on
         */
        void onPositionScrolled(int position, int monthPosition);
    }

}
