/*
 * Keeps a bounded set of selected adapter positions, plus the order they were selected in, and
 * keeps item views and listeners in step with it. Clicks and every public setter funnel into
 * toggleSelection, which toggles each position through toggleItemInternal and then reports the net
 * changes. The nested SelectionObserver rewrites both maps when rows are inserted, removed or
 * moved, so stored positions follow their items. View state is pushed straight to bound holders,
 * or left for the next bind through notifyItemChanged.
 */
package app.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import utils.MessageUtils;

/**
 * RecyclerView adapter that keeps a bounded selection of its typed items. positionToOrder maps adapter position to
 * selection order and orderToPosition is its inverse, so the oldest selection is always at
 * orderToPosition index 0.
 */
public abstract class SelectionAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * These are the RecyclerViews this adapter is attached to; updateSelectedViews looks up holders
   * in each of them.
   */
  public final List attachedRecyclerViews;
  public final boolean allowMultiSelect;
  public final int minSelectionCount;
  public final int maxSelectionCount;
  public SparseIntArray positionToOrder;
  public SparseIntArray orderToPosition;
  /**
   * Order numbers only grow, starting one above Integer.MIN_VALUE, so MIN_VALUE stays free as the
   * not-selected default read in toggleItemInternal.
   */
  public int nextOrder;
  public OnSelectionListener selectionListener;
  public OnItemClickListener<T> itemClickListener;

  /**
   * With the default bounds of min 1 and max 1, a selection can be replaced by tapping another row
   * but not removed by tapping its own row.
   */
  public SelectionAdapter() {
    this(1, 1);
  }

  public SelectionAdapter(int activeCountMin, int activeCountMax) {
    this(activeCountMin, activeCountMax, false);
  }

  public SelectionAdapter(int activeCountMin, int activeCountMax, boolean allowMultiSelect) {
    positionToOrder = new SparseIntArray();
    orderToPosition = new SparseIntArray();
    nextOrder = Integer.MIN_VALUE + 1;
    if (activeCountMin > activeCountMax)
      throw new IllegalArgumentException("activeCountMin == " + activeCountMin
        + " is more than activeCountMax ==" + activeCountMax);
    // The observer is registered here so that every notifyItem* call made on this adapter also
    // remaps the selection.
    this.registerAdapterDataObserver(new SelectionObserver());
    this.minSelectionCount = activeCountMin;
    this.maxSelectionCount = activeCountMax;
    this.allowMultiSelect = allowMultiSelect;
    this.attachedRecyclerViews = new ArrayList(1);
  }

  /**
   * Resets the views and empties both maps without calling any listener. Returns false when
   * nothing was selected.
   */
  public boolean clearSelection() {
    if(this.positionToOrder.size() == 0) {
      return false;
    } else {
      int i = 0;

      while(i < this.positionToOrder.size()) {
        this.updateSelectedViews(this.positionToOrder.keyAt(i), false);
        ++i;
      }

      this.clearSelectionMaps();
      return true;
    }
  }

  public final void clearSelectionMaps() {
    this.positionToOrder.clear();
    this.orderToPosition.clear();
  }

  public final void notifySelectionChanged(int[] selected, int[] deselected) {
    // The subclass hook runs before the external listener.
    this.onSelectionChanged(selected, deselected);
    if(this.selectionListener != null) {
      this.selectionListener.onSelectionChanged(this, selected, deselected);
    }

  }
  public abstract int getItemPosition(T item);

  public abstract T getItemAt(int position);

  public T getSelectedItem() {
    // Only valid for single-selection adapters; any other maximum throws.
    if(this.maxSelectionCount != 1) {
      throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is " + this.maxSelectionCount);
    } else {
      List<T> selection = this.getSelectedItemsList();
      return selection != null && !selection.isEmpty()?selection.get(0):null;
    }
  }

  /**
   * Items come back in ascending position order, not selection order. The method returns null
   * rather than an empty list when nothing is selected.
   */
  public List<T> getSelectedItemsList() {
    if(this.positionToOrder.size() > 0) {
      ArrayList<T> data = new ArrayList<>(this.positionToOrder.size());

      for(int i = 0; i < this.positionToOrder.size(); ++i) {
        data.add(this.getItemAt(this.positionToOrder.keyAt(i)));
      }

      return data;
    } else {
      return null;
    }
  }

  /**
   * Positions are ascending because SparseIntArray keeps its keys sorted; null means there is no
   * selection.
   */
  public int[] getSelectedPositions() {
    if(this.positionToOrder.size() > 0) {
      int[] positions = new int[this.positionToOrder.size()];

      for(int i = 0; i < this.positionToOrder.size(); ++i) {
        positions[i] = this.positionToOrder.keyAt(i);
      }

      return positions;
    } else {
      return null;
    }
  }

  public boolean isSelected(int position) {
    return this.positionToOrder.indexOfKey(position) >= 0;
  }

  public void onSelectionChanged(int[] selected, int[] deselected) {
  }

  public void bindSelectedState(SelectionViewHolder holder, int position) {
    int order = this.positionToOrder.indexOfKey(position);
    holder.setSelectedState(order >= 0);
    if(holder.transitionView != null) {
      // The transition name is the position as text, for example "4", so each bound row gets its
      // own name.
      ViewCompat.setTransitionName(holder.transitionView, Integer.toString(position));
    }

  }

  public final void onItemClicked(int position, View view) {
    // -1 is RecyclerView.NO_POSITION, which a holder reports when its position is unknown.
    // onItemToggled runs even when the toggle is then refused.
    if(position != -1) {
      T item = this.getItemAt(position);
      this.onItemToggled(position, item);
      this.toggleSelection(new int[]{position});
      if(this.itemClickListener != null) {
        this.itemClickListener.onItemClicked(this, item, view);
      }
    }

  }

  public void onItemToggled(int position, T item) {
  }

  /**
   * Toggles one position and writes the outcome into changed: x is the newly selected position, y
   * the deselected one, and -1 means neither. Example with max 2: after selecting 3 and then 7,
   * selecting 5 evicts 3, the oldest, giving changed (5, 3). Deselecting is refused when it would
   * leave no more than the minimum, and out-of-range positions are ignored.
   */
  public final boolean toggleItemInternal(int position, Point changed) {
    changed.set(-1, -1);
    if(position < this.getItemCount() && position >= 0) {
      int oldOrder = this.positionToOrder.get(position, Integer.MIN_VALUE);
      if(oldOrder <= Integer.MIN_VALUE) {
        if(this.positionToOrder.size() >= this.maxSelectionCount) {
          // Despite its name this holds a position: index 0 of orderToPosition is the oldest
          // selection.
          int newOrder = this.orderToPosition.valueAt(0);
          this.positionToOrder.delete(newOrder);
          this.orderToPosition.removeAt(0);
          this.updateSelectedViews(newOrder, false);
          changed.y = newOrder;
        }

        this.positionToOrder.put(position, this.nextOrder);
        this.orderToPosition.append(this.nextOrder++, position);
        this.updateSelectedViews(position, true);
        changed.x = position;
        return true;
      } else if(this.positionToOrder.size() > this.minSelectionCount) {
        this.positionToOrder.delete(position);
        this.orderToPosition.delete(oldOrder);
        this.updateSelectedViews(position, false);
        changed.y = position;
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * A null array clears everything and reports all previous positions as deselected. Otherwise
   * each entry is toggled in turn, so an already selected position gets deselected. Each toggle
   * yields at most one selection and one deselection, which is why both result arrays are sized to
   * the input. Nothing happens when the maximum is zero or less, and listeners hear nothing unless
   * some toggle took effect.
   */
  public final void toggleSelection(int... selectInPositions) {
    if(this.maxSelectionCount > 0) {
      boolean changed = false;
      int[] selectedPositions = null;
      int[] deselectedPositions = null;
      if(selectInPositions == null) {
        deselectedPositions = this.getSelectedPositions();
        changed = this.clearSelection();
      } else {
        int[] selected = new int[selectInPositions.length];
        int[] deselected = new int[selectInPositions.length];
        int selectedCount = 0;
        int deselectedCount = 0;
        Point changedPos = new Point();

        for(int i = 0; i < selectInPositions.length; ++i) {
          changed |= this.toggleItemInternal(selectInPositions[i], changedPos);
          if(changedPos.x >= 0) {
            selected[selectedCount++] = changedPos.x;
          }

          if(changedPos.y >= 0) {
            deselected[deselectedCount++] = changedPos.y;
          }
        }

        selectedPositions = Arrays.copyOf(selected, selectedCount);
        deselectedPositions = Arrays.copyOf(deselected, deselectedCount);
      }

      if(changed) {
        this.notifySelectionChanged(selectedPositions, deselectedPositions);
      }

    }
  }

  public void setItemClickListener(OnItemClickListener<T> clickListener) {
    this.itemClickListener = clickListener;
  }

  public void setSelectionListener(OnSelectionListener selectionListener) {
    this.selectionListener = selectionListener;
  }

  /**
   * Requires a maximum of 1. Null clears the selection, and an item not found in the adapter is
   * only logged. Passing the item that is already selected toggles it, subject to the minimum,
   * rather than keeping it.
   */
  public void setSelectedItem(T item) {
    if(this.maxSelectionCount != 1) {
      throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is " + this.maxSelectionCount);
    } else {
      if(item == null) {
        this.toggleSelection(null);
      } else {
        int position = this.getItemPosition(item);
        if(position != -1) {
          this.toggleSelection(new int[]{position});
        } else {
          MessageUtils.logDebug("Couldn't select item, because no item found in adapter for data = " + item);
        }
      }

    }
  }

  /**
   * Positions are resolved in list order. An item resolved to -1 fails the range check in
   * toggleItemInternal and is skipped.
   */
  public void setSelectedItems(List<T> items) {
    if(items == null) {
      this.toggleSelection(null);
    } else {
      int[] positions = new int[items.size()];
      Iterator<T> iter = items.iterator();

      for(int i = 0; iter.hasNext(); ++i) {
        positions[i] = this.getItemPosition(iter.next());
      }

      this.toggleSelection(positions);
    }

  }

  public void setSelectedPositions(int... positions) {
    this.toggleSelection(positions);
  }

  /**
   * Updates holders that are currently bound. If a RecyclerView has no holder for the position,
   * notifyItemChanged rebinds the row in all attached views through bindSelectedState, so the loop
   * stops there. With no RecyclerView attached, only the maps change.
   */
  public final void updateSelectedViews(int position, boolean selected) {
    Iterator i$ = this.attachedRecyclerViews.iterator();

    while(i$.hasNext()) {
      RecyclerView recyclerView = (RecyclerView)i$.next();
      RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
      if(holder == null) {
        this.notifyItemChanged(position);
        break;
      }

      ((SelectionViewHolder)holder).setSelectedState(selected);
    }

  }

  /**
   * Each RecyclerView is recorded once, however many times it attaches.
   */
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    if(!this.attachedRecyclerViews.contains(recyclerView)) {
      this.attachedRecyclerViews.add(recyclerView);
    }

  }

  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    this.attachedRecyclerViews.remove(recyclerView);
  }

  public interface OnItemClickListener<T> {
    void onItemClicked(SelectionAdapter<T> adapter, T item, View view);
  }

  public interface OnSelectionListener {
    void onSelectionChanged(SelectionAdapter adapter, int[] selected, int[] deselected);
  }

  public class SelectionObserver extends RecyclerView.AdapterDataObserver {
    public SelectionObserver() {
    }

    /**
     * A full data-set change drops the selection unless multi-select is allowed. No views are
     * updated and no listener is called.
     */
    public void onChanged() {
      if(!SelectionAdapter.this.allowMultiSelect) {
        SelectionAdapter.this.clearSelectionMaps();
      }

    }

    /**
     * Shifts each selected position at or after positionStart by itemCount; nothing changes when
     * the insertion lies past the highest selected position. Keys cannot be changed in place, so
     * the affected entries are removed and re-appended, which keeps them sorted because they stay
     * above the untouched keys. Example: selected {2, 5, 9} with 3 rows inserted at 4 become {2,
     * 8, 12}.
     */
    public void onItemRangeInserted(int positionStart, int itemCount) {
      if(SelectionAdapter.this.positionToOrder.size() > 0 && positionStart <= SelectionAdapter.this.positionToOrder.keyAt(SelectionAdapter.this.positionToOrder.size() - 1)) {
        int index = SelectionAdapter.this.positionToOrder.indexOfKey(positionStart);
        if(index < 0) {
          // The code treats a negative indexOfKey result as the complement of the insertion point,
          // which gives the first selected position not below positionStart.
          index = ~index;
        }

        int count = SelectionAdapter.this.positionToOrder.size() - index;
        int[] newKeys = new int[count];
        int[] newValues = new int[count];

        int value;
        for(int i = 0; i < count; ++i) {
          value = SelectionAdapter.this.positionToOrder.keyAt(index) + itemCount;
          int order = SelectionAdapter.this.positionToOrder.valueAt(index);
          newKeys[i] = value;
          newValues[i] = order;
          SelectionAdapter.this.positionToOrder.removeAt(index);
          SelectionAdapter.this.orderToPosition.put(order, value);
        }

        for(value = 0; value < count; ++value) {
          SelectionAdapter.this.positionToOrder.append(newKeys[value], newValues[value]);
        }

      }
    }

    /**
     * Handled as a removal at fromPosition followed by an insertion at toPosition. Selected
     * entries inside the moved block are captured first, with keys shifted by toPosition -
     * fromPosition. They are written back at the end so they keep their order numbers. Example:
     * selected {2} with one row moved from 2 to 5 ends as {5}.
     */
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      int[] newKeys = null;
      int[] newValues = null;
      int oldKey;
      if(SelectionAdapter.this.positionToOrder.size() > 0 && fromPosition <= SelectionAdapter.this.positionToOrder.keyAt(SelectionAdapter.this.positionToOrder.size() - 1)) {
        oldKey = SelectionAdapter.this.positionToOrder.indexOfKey(fromPosition);
        if(oldKey < 0) {
          oldKey = ~oldKey;
        }

        int newKey = SelectionAdapter.this.positionToOrder.indexOfKey(fromPosition + itemCount);
        if(newKey < 0) {
          newKey = ~newKey;
        }

        int diff = toPosition - fromPosition;
        int idx;
        if(newKey > oldKey) {
          idx = newKey - oldKey;
          newKeys = new int[idx];
          newValues = new int[idx];
          int item = oldKey;

          for(int i = 0; item < newKey; ++i, ++item) {
            int t = SelectionAdapter.this.positionToOrder.keyAt(item) + diff;
            int o = SelectionAdapter.this.positionToOrder.valueAt(item);
            newKeys[i] = t;
            newValues[i] = o;
          }
        }

        this.onItemRangeRemoved(fromPosition, itemCount);
      }

      // This runs even when the removal branch was skipped, so selections at or after toPosition
      // are still shifted.
      this.onItemRangeInserted(toPosition, itemCount);
      if(newKeys != null) {
        for(oldKey = 0; oldKey < newKeys.length; ++oldKey) {
          int diff1 = newKeys[oldKey];
          int newValue = newValues[oldKey];
          SelectionAdapter.this.positionToOrder.put(diff1, newValue);
          SelectionAdapter.this.orderToPosition.put(newValue, diff1);
        }

      }
    }

    /**
     * Drops selections inside the removed block from both maps, then moves later ones back by
     * itemCount. Example: selected {1, 4, 6, 10} with 3 rows removed at 3 deletes 4 and leaves {1,
     * 3, 7}. No view or listener hears about the dropped selections.
     */
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      if(SelectionAdapter.this.positionToOrder.size() > 0 && positionStart <= SelectionAdapter.this.positionToOrder.keyAt(SelectionAdapter.this.positionToOrder.size() - 1)) {
        int startKeyPosition = SelectionAdapter.this.positionToOrder.indexOfKey(positionStart);
        if(startKeyPosition < 0) {
          startKeyPosition = ~startKeyPosition;
        }

        int endKeyPosition = SelectionAdapter.this.positionToOrder.indexOfKey(positionStart + itemCount);
        if(endKeyPosition < 0) {
          endKeyPosition = ~endKeyPosition;
        }

        int count = endKeyPosition - startKeyPosition;

        int value;
        // key is reset to startKeyPosition on each pass because removeAt closes the gap.
        for(int key = startKeyPosition; count > 0; key = startKeyPosition) {
          value = SelectionAdapter.this.positionToOrder.valueAt(key);
          SelectionAdapter.this.positionToOrder.removeAt(key);
          SelectionAdapter.this.orderToPosition.delete(value);
          --count;
        }

        if(startKeyPosition < SelectionAdapter.this.positionToOrder.size()) {
          count = SelectionAdapter.this.positionToOrder.size() - startKeyPosition;
          int[] newKeys = new int[count];
          int[] newValues = new int[count];

          for(int i = 0; i < count; ++i) {
            int k = SelectionAdapter.this.positionToOrder.keyAt(startKeyPosition) - itemCount;
            int v = SelectionAdapter.this.positionToOrder.valueAt(startKeyPosition);
            newKeys[i] = k;
            newValues[i] = v;
            SelectionAdapter.this.positionToOrder.removeAt(startKeyPosition);
            SelectionAdapter.this.orderToPosition.put(v, k);
          }

          for(value = 0; value < count; ++value) {
            SelectionAdapter.this.positionToOrder.append(newKeys[value], newValues[value]);
          }

        }
      }
    }
  }

  /**
   * Swipe and drag flags come from each SelectionViewHolder; its default of 0 disables both.
   * onMove always refuses, so only swipes reach the holder.
   */
  public static class SwipeCallback extends ItemTouchHelper.Callback {
    public SwipeCallback() {
    }

    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      return ((SelectionViewHolder)viewHolder).getDragFlags();
    }

    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
      return false;
    }

    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      ((SelectionViewHolder)viewHolder).onSwipedAt(direction);
    }
  }

  /**
   * Routes clicks on the whole item view to the adapter, passing the holder's current adapter
   * position and its transition view.
   */
  public static class SelectionViewHolder extends RecyclerView.ViewHolder {
    public final View transitionView;
    public final SelectionAdapter adapter;

    public SelectionViewHolder(View itemView, SelectionAdapter adapter) {
      this(itemView, (View)null, adapter);
    }

    public SelectionViewHolder(View itemView, View transitionView, SelectionAdapter adapter) {
      super(itemView);
      this.transitionView = transitionView;
      this.adapter = adapter;
      itemView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          SelectionViewHolder.this.onItemClicked();
        }
      });
    }

    public void onItemClicked() {
      onClicked();
    }

    public void onClicked() {
      this.adapter.onItemClicked(this.getAdapterPosition(), this.transitionView);
    }

    /**
     * Selection is shown through the view's activated state.
     */
    public void setSelectedState(boolean blocked) {
      this.itemView.setActivated(blocked);
    }

    public int getDragFlags() {
      return 0;
    }

    public void onSwipedAt(int direction) {
    }
  }
}
