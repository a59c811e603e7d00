/*
 * Builds one account node of the allocation tree. The constructor decides from the display mode
 * and the accessible account ids whether the node can expand. It then fills the children through
 * the base class's populateChildren, which builds further account items one depth lower, so the
 * whole subtree is built eagerly. When sub account data is not loaded yet but can be fetched, a
 * single fetch-data placeholder stands in for the children. The static helpers treat an empty
 * accessible list as no restriction.
 */
package app.shared.account;

import account.Account;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import res.StringIds2;

import utils.MessageUtils;

import app.compat.AndroidResources;

public class ExpandableAllocationAccountItem extends ExpandableAllocationBaseItem {
   public final Account account;

   public ExpandableAllocationAccountItem(Account account, String filter, int depth,
                                          ExpandableAllocationDisplayMode displayMode, List accessibleAccounts) {
      // The two shouldShow checks are repeated in the constructor body because the super call must
      // come first. An account is selectable (expandable) exactly when it has visible sub accounts
      // or sub models.
      super(shouldShowSubAccounts(account, displayMode, accessibleAccounts) ||
                    shouldShowSubModels(account, displayMode, accessibleAccounts), depth, displayMode);

      this.account = account;

      if (shouldShowSubAccounts(account, displayMode, accessibleAccounts)) {
         // Loaded data gives real children. Fetchable data gives the fetch placeholder. If neither
         // holds, the node stays selectable but has no children.
         if (account.isSubAccountDataLoaded()) {
            populateChildren(filterAccounts(account.getSubAccounts(), accessibleAccounts), filter, depth + 1, accessibleAccounts);
         } else if (account.canFetchSubAccountData()) {
            // sub accounts still have to be fetched
            addFetchDataChild(account, depth + 1);
         }
      }

      if (shouldShowSubModels(account, displayMode, accessibleAccounts)) populateChildren(filterAccounts(account.getSubModels(), accessibleAccounts), filter, depth + 1, accessibleAccounts);
   }

   public static boolean shouldShowSubAccounts(Account account, ExpandableAllocationDisplayMode displayMode, List accessibleAccounts) {
      return displayMode.displaySubAccounts() && account.hasSubAccounts() && anyAccountMatches(account.getSubAccounts(), accessibleAccounts);
   }

   public static boolean shouldShowSubModels(Account account, ExpandableAllocationDisplayMode displayMode, List accessibleAccounts) {
      return displayMode.displaySubModels() && account.hasSubModels() && anyAccountMatches(account.getSubModels(), accessibleAccounts);
   }

   /**
    * Matches by account id, so accessibleAccounts holds ids. An empty list returns the input list
    * itself, not a copy. For example, ids [A1] against accounts A1 and A2 gives [A1].
    */
   public static List<Account> filterAccounts(List<Account> accounts, List accessibleAccounts) {
      if (MessageUtils.isEmptyCollection(accessibleAccounts)) return accounts;

      List result = new ArrayList<>(1);

      for (Account account : accounts) {
         if (accessibleAccounts.contains(account.getAccountId())) {
            result.add(account);
         }
      }

      return result;
   }

   /**
    * Returns true on the first account whose id is accessible. With a non-empty id list and no
    * accounts, it returns false.
    */
   public static boolean anyAccountMatches(List<Account> accounts, List accessibleAccounts) {
      if (MessageUtils.isEmptyCollection(accessibleAccounts)) return true;

      for (Account account : accounts) {
         if (accessibleAccounts.contains(account.getAccountId())) {
            return true;
         }
      }

      return false;
   }

   @Override
   public String getLabel() {
      return account.getAccountId();
   }

   @Override
   public ExpandableAllocationItemType getItemType() {
      // Nodes with visible sub accounts or sub models report EXPANDABLE and leaves report CHILD.
      // FETCH_DATA comes only from the placeholder item type.
      return isSelectable() ? ExpandableAllocationItemType.EXPANDABLE : ExpandableAllocationItemType.CHILD;
   }

   public Account getAccount() {
      return account;
   }

   /**
    * Falls back to a fixed resource string only when the name is hidden and the cache manager does
    * not allow hidden names.
    */
   @Override
   public String toString() {
      // in the case when we cannot show proper account name on allocation chooser, the string are replaced.
      return (!Control.getInstance().getCacheManager().canShowHiddenNames() && account.isNameHidden()) ? AndroidResources.getString(StringIds2.V) : account.getDisplayName();
   }
}
