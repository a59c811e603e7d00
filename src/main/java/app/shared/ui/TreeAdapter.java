/*
 * Shows a tree as a flat list in which a selected node counts as expanded. Selecting a row inserts
 * its children right after it, and deselecting removes every row shown below it. items holds the
 * visible rows, and the insert and remove notifications let the inherited observer shift the
 * stored selection. setItems rebuilds the visible rows from the root nodes and a sorted array of
 * expanded positions. It then restores that selection with isRestoring set, so nothing expands
 * twice.
 */
package app.shared.ui;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class TreeAdapter extends ViewHolderAdapter
{
  public List items;
  public boolean isRestoring;

  public TreeAdapter() {
    this(false);
  }

  public TreeAdapter(boolean allowMultiSelect) {
    // Any number of rows may be selected, including none.
    super(0, Integer.MAX_VALUE, allowMultiSelect);
    this.items = Collections.emptyList();
  }

  /**
   * Appends the visible rows for the children of the node at parentPos, descending into each child
   * whose position is the next entry in the sorted selected array. getItemAt reads this.items, so
   * items must be that same list while it is built. Example: roots [A(a1, a2), B, C] with expanded
   * [0] produce [A, a1, a2, B, C].
   */
  public final void buildVisibleList(int parentPos, List children, int selectedIdx, int[] selected, List items) {
    int childrenCount = children == null?0:children.size();
    if(childrenCount > 0) {
      if(selectedIdx < selected.length) {
        int selectedPos = selected[selectedIdx];
        int posDiff = selectedPos - parentPos;
        if(posDiff <= childrenCount) {
          items.addAll(children.subList(0, posDiff));
          List grantChildren = this.getItemAt(selectedPos).getChildren();
          int insertionPoint = selectedIdx + 1;
          this.buildVisibleList(selectedPos, grantChildren, insertionPoint, selected, items);
          // Finds the first expanded position at or after the next row to be appended.
          int nextIdx = Arrays.binarySearch(selected, insertionPoint, selected.length, items.size());
          if(nextIdx < 0) {
            nextIdx = ~nextIdx;
          }

          this.buildVisibleList(items.size() - 1, children.subList(posDiff, children.size()), nextIdx, selected, items);
          return;
        }
      }

      items.addAll(children);
    }
  }

  /**
   * Counts the rows currently shown below parentPos, adding the visible descendants of each
   * expanded child. Example: a node at 0 with three children, whose middle child at 2 is expanded
   * with two children, gives 2 + 2 + 1 = 5 rows.
   */
  public final int countDescendants(int parentPos, int descendantsCount, int selectedIdx, int[] selected) {
    if(descendantsCount > 0 && selectedIdx < selected.length) {
      int selectedPos = selected[selectedIdx];
      int offset = selectedPos - parentPos;
      if(offset <= descendantsCount) {
        TreeAdapter.TreeNode selectedItem = this.getItemAt(selectedPos);
        int grandChildrenCount = selectedItem.getChildCount();
        int nestedIdx = selectedIdx + 1;
        int grandChildren = this.countDescendants(selectedPos, grandChildrenCount, nestedIdx, selected);
        int nextIdx = Arrays.binarySearch(selected, nestedIdx, selected.length, selectedPos + grandChildren + 1);
        return offset + grandChildren + this.countDescendants(selectedPos + grandChildren, descendantsCount - offset, nextIdx < 0 ? ~nextIdx : nextIdx, selected);
      }
    }

    return descendantsCount;
  }

  public final void expandItem(int position) {
    int insertionPoint = position + 1;
    TreeAdapter.TreeNode selectedItem = this.getItemAt(position);
    List children = selectedItem.getChildren();
    if(!CollectionUtils.isEmpty(children)) {
      this.items.addAll(insertionPoint, children);
      this.notifyItemRangeInserted(insertionPoint, children.size());
    }

  }

  /**
   * Works from changedIdx down to 0, highest position first, so positions still to be handled are
   * not shifted.
   */
  public final void expandItems(int[] changed, int changedIdx) {
    while(changedIdx >= 0) {
      this.expandItem(changed[changedIdx]);
      --changedIdx;
    }

  }

  /**
   * filter must be sorted ascending; when it is null only the direct children are removed. The
   * removal notification also drops selections of the removed rows.
   */
  public final void collapseItem(int position, int[] filter) {
    TreeAdapter.TreeNode selectedItem = this.getItemAt(position);
    int descendantsCount = selectedItem.getChildCount();
    if(filter != null) {
      int idx = Arrays.binarySearch(filter, position + 1);
      if(idx < 0) {
        idx = ~idx;
      }

      descendantsCount = this.countDescendants(position, descendantsCount, idx, filter);
    }

    if(descendantsCount >= 0) {
      this.items.subList(position + 1, position + 1 + descendantsCount).clear();
      this.notifyItemRangeRemoved(position + 1, descendantsCount);
    }

  }

  /**
   * Same downward order as expandItems. The selection is read again for each item because each
   * collapse can shift it.
   */
  public final void collapseItems(int[] changed, int changedIdx) {
    while(changedIdx >= 0) {
      this.collapseItem(changed[changedIdx], this.getSelectedPositions());
      --changedIdx;
    }

  }

  @Override
  public int getItemPosition(Object data) {
    return this.indexOfItem((TreeNode) data);
  }

  /**
   * Both arrays are sorted and merged from the top, so each position still to be handled lies
   * below the rows just inserted or removed.
   */
  @Override
  public void onSelectionChanged(int[] selected, int[] deselected) {
    if(!this.isRestoring) {
      int selectedIdx = selected == null?-1:selected.length - 1;
      int deselectedIdx = deselected == null?-1:deselected.length - 1;
      if(selected != null) {
        Arrays.sort(selected);
      }

      if(deselected != null) {
        Arrays.sort(deselected);
      }

      while(selectedIdx >= 0 && deselectedIdx >= 0) {
        int selectedPos = selected[selectedIdx];
        int deselectedPos = deselected[deselectedIdx];
        if(selectedPos > deselectedPos) {
          --selectedIdx;
          this.expandItem(selectedPos);
        } else {
          --deselectedIdx;
          this.collapseItem(deselectedPos, this.getSelectedPositions());
        }
      }

      this.expandItems(selected, selectedIdx);
      this.collapseItems(deselected, deselectedIdx);
    }
  }

  @Override
  public TreeNode getItemAt(int position)
  {
    return (TreeNode) items.get( position );
  }

  public int getItemCount()
  {
    return items.size();
  }

  public int indexOfItem(TreeNode treeItem)
  {
    return items.indexOf( treeItem );
  }

  public void removeItem(int position)
  {
    // Deselecting first collapses any children, which the minimum of 0 allows, before the row
    // itself is removed.
    if ( isSelected(position) )
    {
      setSelectedPositions(position);
    }

    items.remove( position );
    notifyItemRemoved( position );
  }

  /**
   * An empty expandedItems keeps the flat list as given. A null one also clears the selection
   * through toggleSelection.
   */
  public void setItems( List items, int... expandedItems )
  {
    if (expandedItems == null || expandedItems.length <= 0)
    {
      this.items = new ArrayList(items);
    } else {
      this.items = new ArrayList();
      buildVisibleList(-1, items, 0, expandedItems, this.items);
    }

    notifyDataSetChanged();
    isRestoring = true;
    setSelectedPositions( expandedItems );
    isRestoring = false;
  }

  public void setItemsArray( TreeNode[] items, int... expandedItems )
  {
    setItems( Arrays.asList( items ), expandedItems );
  }

  public interface TreeNode
  {
    List getChildren();

    int getChildCount();
  }

  public static abstract class BaseTreeNode implements TreeNode
  {
    public final List children;

    public BaseTreeNode()
    {
      this( null );
    }

    public BaseTreeNode( List children )
    {
      this.children = children;
    }

    @Override
    public List getChildren()
    {
      return children;
    }

    @Override
    public int getChildCount()
    {
      return children == null ? 0 : children.size();
    }
  }
}
