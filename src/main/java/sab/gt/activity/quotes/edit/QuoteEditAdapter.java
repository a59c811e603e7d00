package sab.gt.activity.quotes.edit;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.shared.ui.table.Checkable2;
import sab.gt.app.R;

/**
 * Adapter of the list editors (watchlist tabs, scanners, sections, pages, bottom bar): rows that
 * can be checked (marked), dragged by their handle to reorder, and, where the touch callback
 * allows it, swiped away.
 */
public abstract class QuoteEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The editor screen that hosts the list. */
    public interface AdapterListener {
        /** A row was checked or unchecked. */
        void signalRowSelection();

        /** The user pressed a row's drag handle. */
        void requestDrag(RecyclerView.ViewHolder holder);

        /** Keeps the current rows before the list is rebuilt (only editors that rebuild it). */
        default void saveAdapter() {}

        /** Rebuilds the list (only editors that rebuild it). */
        default void updateAdapter() {}
    }

    /** A row view: a click toggles the row's checked state, the drag handle starts a drag. */
    public static class QuoteEditViewHolder extends RecyclerView.ViewHolder {
        private final AdapterListener m_listener;
        private final View m_dragHandle;
        private Checkable2 m_item;

        public QuoteEditViewHolder(View itemView, AdapterListener listener) {
            super(itemView);
            m_listener = listener;
            m_dragHandle = itemView.findViewById(R.id.ImageButtonRearrange);
        }

        public AdapterListener getListener() {
            return m_listener;
        }

        /** Binds the row: clicks toggle it, the handle drags it. */
        @SuppressLint("ClickableViewAccessibility")
        public void bind(Checkable2 item) {
            m_item = item;
            itemView.setOnClickListener(v -> {
                if (m_item != null && isClickEnabled(m_item)) {
                    onRowClicked(m_item);
                }
            });
            if (m_dragHandle != null) {
                m_dragHandle.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && m_listener != null && isDraggable(m_item)) {
                        m_listener.requestDrag(this);
                    }
                    return false;
                });
            }
        }

        public void onRowClicked(Checkable2 item) {
            item.setChecked(!item.isChecked());
            if (m_listener != null) {
                m_listener.signalRowSelection();
            }
        }

        public boolean isClickEnabled(Checkable2 item) {
            return true;
        }

        public boolean isDraggable(Checkable2 item) {
            return item != null;
        }
    }

    private final ArrayList m_rows;
    private final AdapterListener m_listener;

    public QuoteEditAdapter(ArrayList rows, AdapterListener listener) {
        m_rows = rows;
        m_listener = listener;
    }

    public ArrayList getRows() {
        return m_rows;
    }

    public AdapterListener getListener() {
        return m_listener;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T getRowAt(int position) {
        return (T) m_rows.get(position);
    }

    @Override
    public int getItemCount() {
        return getRowCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((QuoteEditViewHolder) holder, position);
    }

    public void onBindViewHolder(QuoteEditViewHolder holder, int position) {
        onBindHolder(position, holder);
    }

    /** Binds the row at the position to the holder. */
    public void onBindHolder(int position, QuoteEditViewHolder holder) {
        holder.bind(getRowAt(position));
    }

    /** Moves a dragged row from one position to another. */
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= m_rows.size() || toPosition >= m_rows.size()) {
            return;
        }
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(m_rows, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(m_rows, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /** A swiped row is removed from the list. */
    public void onRowSwiped(int position, QuoteEditViewHolder holder) {
        m_rows.remove(position);
        notifyItemRemoved(position);
    }
}
