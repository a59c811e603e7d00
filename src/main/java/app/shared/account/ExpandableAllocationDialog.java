/*
 * Shows a searchable, expandable list of allocations and accounts in a dialog. The constructor
 * reads its options from the Bundle and builds the tree items from host.getItems(). It creates the
 * adapter with reloadAdapter as its refresh callback, restores the expanded groups from persistent
 * storage, and optionally starts an allocation loader whose callbacks rebuild the list as data
 * arrives. A chosen account flows through onAccountChosen, applyAccountChange, host.setAccount and
 * finishSelection. Dismissing cancels the loader and saves the expanded groups. The account
 * listener is attached only between onStart and onStop.
 */
package app.shared.account;

import account.Account;
import account.AccountAllocationListener;
import account.AccountListener;
import account.AllocationDataHolder;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import control.Control;

import java.util.List;

import res.DimenRes;
import res.LayoutIds;
import res.ViewIds;

import shared.app.BaseAlertDialog;
import shared.app.BaseTwsPlatform;

import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.component.AccountChoicerView;
import app.shared.ui.component.AccountPickerPopup;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;

import utils.MessageUtils;

import app.compat.AndroidResources;

public class ExpandableAllocationDialog extends BaseAlertDialog {
   /**
    * Refreshes the rows on the UI thread when an account is selected elsewhere. It is registered
    * only in onStart, after the constructor has assigned the adapter.
    */
   public final AccountListener accountListener = new AccountListener() {
      @Override
      public void accountSelected(Account account) {
         BaseTwsPlatform.runOnUiThread(adapter::notifyDataSetChanged);
      }
   };

   public final AllocationListAdapter adapter;
   public final AllocationCallbacks host;
   public final SearchView searchView;
   public final boolean sendRequest;
   public final boolean changeAccount;
   public final Account selectedAccount;
   public final ExpandableAllocationDisplayMode displayMode;
   /**
    * A single static paint shared by all instances and used only to measure the row height.
    */
   public static TextPaint measurePaint = new TextPaint();
   /**
    * Stays null unless allocation loading is enabled; dismiss and refreshLoaderState check for
    * that.
    */
   public AccountAllocationListener loader;
   public final View changeAccountView;

   /**
    * Bundle keys read by the constructor. Sending the request, changing the account and respecting
    * privacy mode default to true, and the header defaults to false.
    */
   public static String KEY_SEND_CHANGE_REQUEST = "send_account_change_request";
   public static String KEY_CHANGE_ACCOUNT = "change_account";
   public static String KEY_SELECTED_ALLOCATION = "selected_allocation_id";
   public static String KEY_RESPECT_PRIVACY_MODE = "respect_privacy_mode";
   public static String KEY_SHOW_ALLOCATIONS_HEADER = "show_allocations_header";

   /**
    * An overridable factory. host.getItems() is passed on as the list of restricted accounts, and
    * the callback lets the adapter ask the dialog to rebuild.
    */
   public AllocationListAdapter createAdapter(List items,
                                                 Account selectedAccount,
                                                 AllocationCallbacks host,
                                                 Runnable callback,
                                                 boolean respectPrivacyMode) {
      return new AllocationListAdapter(items, selectedAccount, callback, host.getItems(), respectPrivacyMode);
   }

   public ExpandableAllocationDialog(Context context, Bundle args, AllocationCallbacks host) {
      super(context);

      this.host = host;
      sendRequest = args.getBoolean(KEY_SEND_CHANGE_REQUEST, true);
      changeAccount = args.getBoolean(KEY_CHANGE_ACCOUNT, true);
      // Stays null when the key is absent; otherwise the value is resolved as an id or a name.
      selectedAccount = !args.containsKey(KEY_SELECTED_ALLOCATION) ? null : AllocationDataHolder.findAccountByIdOrName(args.getString(KEY_SELECTED_ALLOCATION));
      // The display mode is read under a literal key, not one of the KEY_ constants above.
      displayMode = ExpandableAllocationDisplayMode.modeByName(args.getString("expandable_allocation_display_mode"));

      setView(getLayoutInflater().inflate(LayoutIds.U, null));
      RecyclerView allocations = getContentView().findViewById(ViewIds.Y9);
      allocations.setLayoutManager(new LinearLayoutManager(getContext()));

      changeAccountView = getContentView().findViewById(ViewIds.zd);
      BaseUIUtil.setVisibleOrGone(getContentView().findViewById(ViewIds.F2),
                                  args.getBoolean(KEY_SHOW_ALLOCATIONS_HEADER));

      // The adapter must exist before the observer, the listener, restoreExpandedState and the
      // search visibility check, all of which use it.
      adapter = createAdapter(ExpandableAllocationListAdapter.buildItems(host.getItems(), displayMode), getInitialAccount(), host, ExpandableAllocationDialog.this::reloadAdapter,
                              args.getBoolean(KEY_RESPECT_PRIVACY_MODE, true));

      allocations.setAdapter(adapter);

      // On each full data change with a non-blank query, every root group is expanded so that
      // filtered matches show without extra taps.
      adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
         @Override
         public void onChanged() {
            final ExpandableAllocationListAdapter.AllocationFilter filter = adapter.getFilter();

            if (adapter.getItemCount() > 0 && filter != null && filter.hasActiveQuery()) {
               for (int i = 0; i < adapter.getRootCount(); i++) {
                  adapter.getRawItem(i).setExpanded(true);
               }
            }
         }
      });

      // restoreExpandedState runs before getSelectedPosition because flat positions depend on
      // which groups are expanded.
      adapter.setListener(this::onAccountChosen);
      restoreExpandedState();

      searchView = getContentView().findViewById(ViewIds.W9);
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            return false;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            // Each keystroke re-filters. A blank query resets the visible items to the full list.
            adapter.getFilter().filter(CoreUtils.sanitize(newText).trim());
            return true;
         }
      });
      // countTotalRows counts every non-expandable row whether or not its group is expanded. With
      // searchThreshold at 10, 11 accounts show the search field and 10 hide it.
      searchView.setVisibility(adapter.countTotalRows() > ExpandableAllocationListAdapter.searchThreshold ? View.VISIBLE : View.GONE);

      int selectedPosition = adapter.getSelectedPosition();
      // -1 means nothing is selected or the selected item sits inside a collapsed group.
      if (selectedPosition > -1) {
         allocations.scrollToPosition(selectedPosition);
      }

      // resize the dialog when the keyboard is shown
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

      // The change-account view and the loader exist only when allocation loading is enabled.
      final boolean allowChange = getControlInstance().getCacheManager().isAllocationLoadingEnabled();

      changeAccountView.setVisibility(allowChange ? View.VISIBLE : View.GONE);

      if (allowChange) {
         loader = new AccountAllocationListener("ExpandableAllocationDialog") {
            @Override
            public void onAllocationReady() {
               // Called as each part of the allocation data becomes ready.
               ExpandableAllocationDialog.this.refreshLoaderState();
            }
         };

         // request the data
         loader.request();
      }
   }

   public AllocationListAdapter getAdapter() {
      return adapter;
   }

   private static Control getControlInstance() {
      return Control.getInstance();
   }

   /**
    * Returns the labels joined by SEPARATOR from the secondary or primary slot, or null when
    * storage is unavailable. Logging happens only with extended logging on.
    */
   public static String getSavedExpandedGroups(boolean secondaryChooser) {
      final PersistentSettingsApi prefs = UserPersistentStorage.getInstance();
      String savedGroups = prefs != null ? secondaryChooser ? prefs.getAllocationGroupsSecondaryExpandState() :
              prefs.getAllocationGroupsExpandState() : null;
      final boolean hasSavedGroups = !CoreUtils.isEmpty(savedGroups);

      if (MessageUtils.hasExtLog()) {
         if (hasSavedGroups) {
            MessageUtils.logInfo(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: restoring " +
                                                       "from %s to Allocations", savedGroups));
         } else
            MessageUtils.logInfo(String.format("ExpandableAllocationDialog.getSavedExpandedGroups: failed to restore " +
                                                       "from %s.", savedGroups));
      }

      return savedGroups;
   }

   public Account getInitialAccount() {
      return AccountChoicerView.getSelectedAccountOrGlobal(selectedAccount);
   }

   @Override
   public void dismiss() {
      // The loader is cancelled after dismissal so that it triggers no further reloads. The
      // expanded state is saved from the adapter's current items.
      super.dismiss();

      if (loader != null)
         loader.cancel();

      if (adapter != null)
         adapter.reloadAccounts();

      saveExpandedState(displayMode.isSecondaryChooser());
   }

   /**
    * Once either part is loaded, the items are rebuilt. Only when both parts are loaded is the
    * change-account view hidden.
    */
   public final void refreshLoaderState() {
      if (loader != null) {
         if (loader.isFirstPartLoaded() || loader.isSecondPartLoaded()) {
            reloadAdapter();

            adapter.notifyDataSetChanged();
         }

         if (loader.isFirstPartLoaded() && loader.isSecondPartLoaded()) {
            changeAccountView.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Estimates the number of rows that fit on screen as one text line plus twice a padding
    * dimension. For example, a 40 px line with 8 px padding gives 56 px per row, and 1920 / 56
    * gives 34 by integer division.
    */
   public final int computeVisibleRowCount() {
      final StaticLayout layout = new StaticLayout("100000", measurePaint, 300,
                                                   Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

      final int cellHeight = layout.getHeight() + 2 * AndroidResources.getDimensionPixels(DimenRes.U);
      // total number of rows that can be displayed without scrollView.
      final DisplayMetrics displayMetrics = BaseUIUtil.getDisplayMetricsFor(getContext());
      final int visibleRowCount = displayMetrics.heightPixels / cellHeight;

      return visibleRowCount;
   }

   /**
    * Runs after the dismiss logic, so host.refresh sees the saved expanded state.
    */
   public final void finishSelection() {
      dismiss();
      host.refresh();
   }

   /**
    * A null item, or the currently selected account, skips the change but still closes the dialog.
    */
   public final void onAccountChosen(ExpandableAllocationAccountItem item) {
      final Account initialAccount = getInitialAccount();
      final Account newAccount = item != null ? item.getAccount() : null;

      if (newAccount != null && !CoreUtils.objectsEqual(initialAccount, newAccount)) {
         applyAccountChange(newAccount);
         host.setAccount(newAccount);
      }

      finishSelection();
   }

   /**
    * sendRequest is passed through unchanged; when changeAccount is false, only host.setAccount
    * sees the new account.
    */
   public void applyAccountChange(Account newAccount) {
      if (changeAccount) {
         AccountPickerPopup.switchAllocation(newAccount, sendRequest, getContext());
      }
   }

   /**
    * Rebuilt items start collapsed, so the expanded state is restored again. setItems re-applies
    * any active search query.
    */
   public final void reloadAdapter() {
      final List items = ExpandableAllocationListAdapter.buildItems(host.getItems(), displayMode);
      adapter.setItems(items);

      searchView.setVisibility(adapter.countTotalRows() > ExpandableAllocationListAdapter.searchThreshold ? View.VISIBLE : View.GONE);

      restoreExpandedState();
   }

   /**
    * Step 2 reserves 3 rows. With 34 visible rows, 31 remain: if the current row count fits within
    * 31, all visible groups expand; otherwise only the group holding the selected account expands.
    */
   public final void restoreExpandedState() {
      // 1.Try to restore prev. state if there is any  *saved* expanded groups info

      boolean restored = false;

      final String savedGroups = getSavedExpandedGroups(displayMode.isSecondaryChooser());

      if (!CoreUtils.isEmpty(savedGroups) && adapter.expandMatchingGroups(savedGroups)) {
         // correct group was expanded, we do not need to expand all initialy
         restored = true;
      }

      // 2.If restoring failed, expand all groups or the group with the selected account
      if (!restored) {
         final int minFreeRows = 3; // gap for selected item
         final int numRows = computeVisibleRowCount() - minFreeRows;

         adapter.expandInitially(numRows);
      }
   }

   /**
    * Does nothing when persistent storage is unavailable; the primary and secondary choosers keep
    * separate slots.
    */
   public final void saveExpandedState(boolean secondaryChooser) {
      PersistentSettingsApi prefs = UserPersistentStorage.getInstance();

      if (prefs != null) {
         if (secondaryChooser) {
            prefs.setAllocationGroupsSecondaryExpandState(adapter.getExpandedGroupsString());
         } else
            prefs.setAllocationGroupsExpandState(adapter.getExpandedGroupsString());
      }
   }

   @Override
   public void onStart() {
      super.onStart();

      // Paired with removal in onStop so that the listener does not outlive the visible dialog.
      getControlInstance().addAccountListener(accountListener);
   }

   @Override
   public void onStop() {
      super.onStop();

      getControlInstance().removeAccountListener(accountListener);
   }
}
