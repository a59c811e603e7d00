package app.shared.account;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shared.account.ExpandableAllocationBaseItem.ExpandableAllocationItemType;

import text.CoreUtils;

import utils.BulletinPredicate;
import utils.CollectionUtil;
import utils.MessageUtils;
import utils.StringHelper;

/**
 * Base adapter for allocation lists.
 * Contains the allocation groups as a list of {@link AllocationGroupItem} objects.
 */
public abstract class ExpandableAllocationListAdapter extends RecyclerView.Adapter implements Filterable {
   public static final String SEPARATOR = String.valueOf('\u0003');

   public final List allItems;
   public final List visibleItems;
   public final List restrictedAccounts;
   public final boolean selectionEnabled;
   public ExpandableAllocationAccountItem selectedItem;
   public SelectionListener listener;
   public final Runnable refreshCallback;

   public static int searchThreshold = 10;

   public interface SelectionListener {
      void onItemSelected(ExpandableAllocationAccountItem item);
   }

   // current query for AllocationFilter is stored here
   public abstract static class AllocationFilter extends Filter {
      public String query;

      public boolean hasActiveQuery() {
         return CoreUtils.isNotBlank(query);
      }
   }

   public final AllocationFilter filter = new AllocationFilter() {
      @Override
      public FilterResults performFiltering(CharSequence constraint) {
         String query = constraint.toString().trim();

         List filteredList = new ArrayList<>();
         if (CoreUtils.isNotBlank(query)) {
            this.query = query;

            for (final ExpandableAllocationBaseItem group : (List<ExpandableAllocationBaseItem>) allItems) {
               if (group instanceof AllocationGroupItem) {
                  ExpandableAllocationBaseItem child = new AllocationGroupItem(
                          ((AllocationGroupItem) group).getHolder(), query, group.getDisplayMode(), restrictedAccounts);

                  if (!MessageUtils.isEmptyCollection(child.getChildren())) {
                     filteredList.add(child);
                  }
               }
            }
         } else {
            this.query = null;
            filteredList.addAll(allItems);
         }

         FilterResults results = new FilterResults();
         results.values = filteredList;
         results.count = filteredList.size();

         return results;
      }

      @Override
      public void publishResults(CharSequence constraint, FilterResults results) {
         if (results != null && results.values != null) {
            visibleItems.clear();
            visibleItems.addAll((List<ExpandableAllocationBaseItem>) results.values);
            notifyDataSetChanged();
         }
      }
   };

   public static class ItemPosition {
      public ExpandableAllocationBaseItem item;
      public int index;

      public ItemPosition(ExpandableAllocationBaseItem item, int index) {
         this.item = item;
         this.index = index;
      }
   }

   public static final BulletinPredicate primaryFilter = holder -> {
      return isAccountType((AllocationDetailsHolder) holder);
   };

   public static final BulletinPredicate secondaryFilter = holder -> {
      return isSelectableHolder((AllocationDetailsHolder) holder);
   };

   public ExpandableAllocationListAdapter(List topLevelItems, Account selectedAccount, Runnable refreshCallback,
                                          List restrictedAccounts, boolean selectionEnabled) {
      this.allItems = new ArrayList<>(topLevelItems);
      this.visibleItems = new ArrayList<>(allItems);
      this.selectedItem = findSelectedItem(selectedAccount);
      this.restrictedAccounts = new ArrayList<>(MessageUtils.isEmptyCollection(restrictedAccounts)
              ? Collections.emptyList() : restrictedAccounts);

      this.selectionEnabled = selectionEnabled;
      this.refreshCallback = refreshCallback;
   }

   public static List buildItems(List restrictedAccounts, ExpandableAllocationDisplayMode mode) {
      return buildItemsWithFilter(restrictedAccounts, mode, null);
   }

   public static List buildChooserItems(List restrictedAccounts, ExpandableAllocationDisplayMode mode) {
      return buildItemsWithFilter(restrictedAccounts, mode,
              mode == ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT ? primaryFilter : secondaryFilter);
   }

   public static List buildItemsWithFilter(List restrictedAccounts,
                                                               ExpandableAllocationDisplayMode mode,
                                                               BulletinPredicate accountPredicate) {
      AllocationDataHolder holder = Control.getInstance().getAllocationHolder();
      List details = mode.isSecondaryChooser() ?
              holder.getAccountAllocations() :
              holder.filterAllocations(restrictedAccounts);

      if (accountPredicate != null) {
         details = CollectionUtil.filterList(details, accountPredicate);
      }

      ExpandableAllocationBaseItem item;
      List result = new ArrayList<>();

      for (AllocationDetailsHolder current : (List<AllocationDetailsHolder>) details) {
         // only the primary chooser for order placing keeps the restricted accounts
         List restrictAccountList =
                 mode.equals(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT) ? restrictedAccounts : Collections.emptyList();

         item = new AllocationGroupItem(current, mode, restrictAccountList);
         result.add(item);
      }

      return result;
   }

   public static boolean isAccountType(AllocationDetailsHolder h) {
      return CoreUtils.objectsEqual(h.getAllocationType(), AllocationDetailsHolder.AllocationType.ACCOUNT);
   }

   public static boolean isSelectableHolder(AllocationDetailsHolder h) {
      return CoreUtils.objectsEqual(h.getAllocationType(), AllocationDetailsHolder.AllocationType.ACCOUNT) ||
              (!Control.getInstance().getSubscriptionStore().isRestricted() &&
                      CoreUtils.objectsEqual(h.getAllocationType(), AllocationDetailsHolder.AllocationType.GROUP));
   }

   public void setListener(SelectionListener listener) {
      this.listener = listener;
   }

   public void expandInitially(int availableRows) {
      if (getItemCount() <= availableRows) {
         for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) visibleItems) {
            item.setExpanded(true);
         }
      } else if (selectedItem != null) {
         ExpandableAllocationBaseItem parent = findParentGroup(selectedItem);
         if (parent != null) {
            parent.setExpanded(true);
         } else
            MessageUtils.logError("ExpandableAllocationListAdapter.expandGroupWithSelectedItemOrAllIfCanFit: " +
                    "failed to find " + selectedItem);
      }
   }

   /**
   * Build string with names of expanded groups separated by SEPARATOR(\003)
    **/
   public String getExpandedGroupsString() {
      StringBuilder b = new StringBuilder();

      appendExpandedGroups(visibleItems, b);

      return b.toString();
   }

   public final void appendExpandedGroups(List items, StringBuilder out) {
      for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) items) {
         if (item.isSelectable() && item.isExpanded()) {
            if (out.length() > 0) {
               out.append(SEPARATOR);
            }

            out.append(item.getLabel());

            appendExpandedGroups(item.getChildren(), out);
         }
      }
   }

   public ExpandableAllocationBaseItem getItemAt(int position) {
      ItemPosition itemPosition = findPosition(getRootItems(), position);

      return itemPosition.item;
   }

   public static ItemPosition findPosition(List items, int targetFlatIndex) {
      ItemPosition itemPosition = new ItemPosition(null, targetFlatIndex);

      int index = targetFlatIndex;

      for (int i = 0; i < items.size() && index > -1; i++) {
         ExpandableAllocationBaseItem item = (ExpandableAllocationBaseItem) items.get(i);

         index--;
         itemPosition = new ItemPosition(item, index);

         if (item.isSelectable() && item.isExpanded()) {
            ItemPosition childResult = findPosition(item.getChildren(), index);

            if (childResult.item != null) {
               itemPosition = childResult;
            }

            index = itemPosition.index;
         }
      }

      return itemPosition;
   }


   public List getRootItems() {
      return (visibleItems.size() == 1) ? ((ExpandableAllocationBaseItem) visibleItems.get(0)).getChildren() : visibleItems;
   }

   public ExpandableAllocationAccountItem findSelectedItem(Account account) {
      return findItemInList(visibleItems, account);
   }

   public final ExpandableAllocationAccountItem findItemInList(List items, Account account) {
      for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) items) {
         if (item.isSelectable()) {
            // expandable item

            ExpandableAllocationAccountItem found = findItemInList(item.getChildren(), account);

            if (found != null)
               return found;
         } else if (item.getItemType() != ExpandableAllocationItemType.FETCH_DATA) {
            ExpandableAllocationAccountItem candidate = (ExpandableAllocationAccountItem) item;

            if (CoreUtils.objectsEqual(candidate.getAccount(), account)) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Returns the last flat index reached and the flat index of the target item, or -1 as the second value
    * if the target is not found among the visible items.
    */
   public final int[] findFlatIndex(List items, ExpandableAllocationAccountItem target, int startIndex) {
      int index = startIndex;

      for (int i = 0; i < items.size(); i++) {
         index++;
         ExpandableAllocationBaseItem item = (ExpandableAllocationBaseItem) items.get(i);

         if (item.isSelectable()) {
            // expandable

            if (item.isExpanded()) {
               final int[] result = findFlatIndex(item.getChildren(), target, index);

               if (result[1] != -1)
                  return new int[] { result[0], result[0] };
               else index = result[0];
            }
         } else {
            ExpandableAllocationAccountItem candidate = (ExpandableAllocationAccountItem) item;

            if (CoreUtils.objectsEqual(candidate, target)) {
               return new int[] { index, index };
            }
         }
      }

      return new int[] { index, -1 };
   }

   @Override
   public AllocationFilter getFilter() {
      return filter;
   }

   public ExpandableAllocationBaseItem getRawItem(int index) {
      return (ExpandableAllocationBaseItem) visibleItems.get(index);
   }

   public int getRootCount() {
      return visibleItems.size();
   }

   public final ExpandableAllocationBaseItem findParentGroup(ExpandableAllocationBaseItem item) {
      for (int i = 0; i < visibleItems.size(); i++) {
         final ExpandableAllocationBaseItem group = (ExpandableAllocationBaseItem) visibleItems.get(i); // groups

         for (ExpandableAllocationBaseItem child : (List<ExpandableAllocationBaseItem>) group.getChildren()) { // group children
            if (child.getItemType() == ExpandableAllocationItemType.CHILD) {
               if (item.equals(child)) {
                  return group;
               }
            } else if (child.getItemType() == ExpandableAllocationItemType.EXPANDABLE) {
               for (ExpandableAllocationBaseItem subChild : (List<ExpandableAllocationBaseItem>) child.getChildren()) {
                  if (item.equals(subChild)) {
                     return group;
                  }
               }
            }
         }
      }

      return null;
   }

   public int countTotalRows() {
      return countRows(visibleItems, true);
   }

   public final int countRows(List items, boolean ignoreExpanded) {
      int count = 0;

      for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) items) {
         if (ignoreExpanded && item.isSelectable()) {
            // not count expandable item
         } else
            count++;

         if (item.isSelectable() && (item.isExpanded() || ignoreExpanded)) {
            count += countRows(item.getChildren(), ignoreExpanded);
         }
      }

      return count;
   }

   /**
    * Find a position of current selected item or -1 if nothing is selected.
    */
   public int getSelectedPosition() {
      return selectedItem != null ? findFlatIndex(getRootItems(), selectedItem, -1)[1] : -1;
   }

   @Override
   public int getItemCount() {
      return countRows(getRootItems(), false);
   }

   @Override
   public int getItemViewType(int position) {
      // view type - enumeration index
      return getItemAt(position).getItemType().ordinal();
   }

   public void notifySelection(ExpandableAllocationAccountItem selectedItem) {
      if (listener != null)
         listener.onItemSelected(selectedItem);
   }

   public Runnable getRefreshCallback() {
      return refreshCallback;
   }

   public boolean isSelectionEnabled() {
      return selectionEnabled;
   }

   public boolean expandMatchingGroups(String savedGroups) {
      List matchingGroups = StringHelper.splitToList(CoreUtils.sanitize(savedGroups), SEPARATOR);

      return expandGroupsContaining(visibleItems, matchingGroups);
   }

   /**
    * Expand items matching names list and items containing matching children
    */
   public final boolean expandGroupsContaining(List items, List matchingNames) {
      boolean matchFound = false;

      for (ExpandableAllocationBaseItem item : (List<ExpandableAllocationBaseItem>) items) {
         if (item.isSelectable()) {
            if (matchingNames.contains(item.getLabel())) {
               item.setExpanded(true);
               matchFound = true;
            }

            if (expandGroupsContaining(item.getChildren(), matchingNames) || matchFound) {
               matchFound = true;
            }
         }
      }

      return matchFound;
   }

   public ExpandableAllocationAccountItem getSelectedItem() {
      return selectedItem;
   }

   public void setSelectedItem(ExpandableAllocationAccountItem item) {
      this.selectedItem = item;

      notifySelection(item);
   }

   public void setItems(List items) {
      visibleItems.clear();allItems.clear();
      visibleItems.addAll(items); allItems.addAll(items);

      if (filter.hasActiveQuery())
         filter.filter(filter.query);

      notifyDataSetChanged();
   }
}
