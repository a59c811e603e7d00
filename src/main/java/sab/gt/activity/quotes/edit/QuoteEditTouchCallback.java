package sab.gt.activity.quotes.edit;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch handling of the list editors: rows are dragged up and down (started from the drag handle
 * through AdapterListener.requestDrag) and, when swiping is on, swiped sideways to remove them.
 */
public class QuoteEditTouchCallback extends ItemTouchHelper.Callback {
    private final QuoteEditAdapter m_adapter;
    private final boolean m_swipeEnabled;

    public QuoteEditTouchCallback(QuoteEditAdapter adapter) {
        this(adapter, false);
    }

    public QuoteEditTouchCallback(QuoteEditAdapter adapter, boolean swipeEnabled) {
        m_adapter = adapter;
        m_swipeEnabled = swipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = m_swipeEnabled ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return m_swipeEnabled;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        m_adapter.onRowMoved(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (viewHolder instanceof QuoteEditAdapter.QuoteEditViewHolder) {
            m_adapter.onRowSwiped(viewHolder.getBindingAdapterPosition(), (QuoteEditAdapter.QuoteEditViewHolder) viewHolder);
        }
    }
}
