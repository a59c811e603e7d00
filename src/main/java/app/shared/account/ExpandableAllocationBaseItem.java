/*
 * Provides the common base for allocation tree nodes: a child list, a selectable flag that the
 * adapter treats as "expandable", a depth, a display mode and a mutable expanded flag. Subclasses
 * supply the label and the item type. Children are built either by name filter into account items,
 * which recursively build their own subtrees, or as a single fetch-data placeholder. Equality
 * compares the case-insensitive label of nodes of the same class, so children are ignored.
 */
package app.shared.account;

import account.Account;

import java.util.ArrayList;
import java.util.List;

import text.CoreUtils;

import utils.MessageUtils;

public abstract class ExpandableAllocationBaseItem {
   public enum ExpandableAllocationItemType {
      EXPANDABLE,
      CHILD,
      FETCH_DATA
   }

   /**
    * Replaced as a whole by populateChildren or addFetchDataChild, both of which clear it first.
    */
   public final List children = new ArrayList<>();
   public final boolean selectable;
   public final int depth;
   public final ExpandableAllocationDisplayMode displayMode;
   /**
    * The only mutable state; the dialog and adapter flip it to control which children appear as
    * rows.
    */
   public boolean expanded = false;

   public ExpandableAllocationBaseItem(boolean selectable, int depth, ExpandableAllocationDisplayMode mode) {
      this.selectable = selectable;
      this.depth = depth;
      this.displayMode = mode;
   }

   public void populateChildren(List<Account> accounts, String filter, int depth, List accessibleAccounts) {
      children.clear();

      // Lowercases the filter once. When the filter is empty, the isEmpty check in the loop
      // short-circuits before flowerLabel is used. For example, "Ab" becomes "ab" and keeps
      // "MyABC".
      final String flowerLabel = !CoreUtils.isEmpty(filter) ? filter.toLowerCase() : filter;

      for (final Account account : accounts) {
         if (CoreUtils.isEmpty(filter) || account.getDisplayName().toLowerCase().contains(flowerLabel)) {
            // The same filter is passed down, so an account whose name does not match is dropped
            // together with all of its descendants.
            children.add(new ExpandableAllocationAccountItem(account, filter, depth, displayMode, accessibleAccounts));
         }
      }
   }

   public ExpandableAllocationDisplayMode getDisplayMode() {
      return displayMode;
   }

   /**
    * Clears first so that the placeholder is the only child.
    */
   public void addFetchDataChild(Account account, int depth) {
      children.clear();
      children.add(new FetchDataItem(account, depth, displayMode));
   }

   public abstract String getLabel();

   public abstract ExpandableAllocationItemType getItemType();

   public boolean isSelectable() {
      return selectable;
   }

   public int getDepth() {
      return depth;
   }

   public List getChildren() {
      return children;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }


   /**
    * Two nodes with labels "u1" and "U1" are equal; depth and children play no part.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      ExpandableAllocationBaseItem that = (ExpandableAllocationBaseItem) o;
      return MessageUtils.equalsIgnoreCaseSafe(getLabel(), that.getLabel());
   }

   public boolean isExpanded() {
      return expanded;
   }
}
