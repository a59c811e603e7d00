/*
 * Narrows the account chooser to sub-allocation accounts and hides itself when none exist. The
 * chooser logic lists every sub account from AllocationDataHolder and refuses to show on an empty
 * list. Its saved state opens the allocation dialog in sub-account mode with account changes
 * disallowed. updateAdapterSelection resolves the selection in order: the current choice, then the
 * previous account, then the first item. It then descends to that account's first allocation or
 * first sub account. Pause clears the selection, and resume rebuilds the adapter.
 */
package app.shared.ui.component;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import app.shared.account.ExpandableAllocationDialog;
import app.shared.account.ExpandableAllocationDisplayMode;
import app.shared.util.BaseUIUtil;

import control.Control;

import java.util.List;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Chooser for sub allocations; hidden when there is nothing to choose.
 */
public class SubAllocationChooserView extends AccountChoicerView {

	public SubAllocationChooserView(Context context) {
		super(context);
		init(context, null);
	}

	public SubAllocationChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public AccountPickerPopup createAccountChooserLogic(Context context, View view) {
		return new SubAllocationChooserLogic(context, view);
	}

	@Override
	public void onPause() {
		// clear the selection
		chooserLogic().setSelectedAccount(null);
	}

	@Override
	public void onResume() {
		updateAdapter();
	}

	@Override
	public void updateAdapter() {
		super.updateAdapter();
		// Shows the view only when the adapter has items, so an empty sub-account list hides the
		// chooser.
		BaseUIUtil.setVisibleOrGone(this, adapter().getCount() > 0);
	}


	@Override
	public void updateAdapterSelection() {
		AccountSpinnerAdapter adapter = adapter();
		Account selection = selectedAccount();
		if (adapter != null) {
			// selected account not in adapter
			if (selection == null || adapter.getPosition(selection) < 0) {

				// prefer previous account
				selection = Control.getInstance().getPreviousAccount();

				// Example: if neither the current selection nor the previous account is among the
				// adapter's items, a non-empty adapter yields its first item. An empty adapter
				// instead stores the previous account, possibly null, as the selection.
				if (selection == null || adapter.getPosition(selection) < 0) {

					// get first item
					if (adapter.getCount() > 0) {
						// The assignment inside the format arguments is what switches selection to
						// the first item; the log line only records it.
						MessageUtils.logWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s",
								selection,
								adapter.getAccounts(),
								selection = adapter.getItem(0)), true);
					}

					// pre-select account
					else {
						chooserLogic().setSelectedAccount(selection);
					}
				}
			}
		}

		// select first child instead
		if (selection != null && adapter != null && adapter.getPosition(selection) >= 0) {
			// A parent with allocations takes precedence over one with sub accounts; an account
			// with neither stays selected as is.
			Account selectedAccount = selection;
			if (selection.hasAllocations()) {
				selectedAccount = selection.allocations().get(0);
			}
			else if (selection.hasSubAccounts()) {
				selectedAccount = selection.subAccounts().get(0);
			}

			if (!CoreUtils.objectsEqual(selection, selectedAccount)) {
				MessageUtils.logWithFlag(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children, selecting first child %s",
						selection, selectedAccount), true);
			}

			chooserLogic().selectAccount(selectedAccount);
		}

	}

	public static class SubAllocationChooserLogic extends AccountPickerPopup {
		public SubAllocationChooserLogic(Context context, View accountChoicerView) {
			super(accountChoicerView);
		}

		@Override
		public List getAccounts() {
			return AllocationDataHolder.getAllSubAccounts();
		}

		@Override
		public Bundle saveState() {
			Bundle state = super.saveState();

			// sub account dialog only
			state.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());

			// don't allow changing accounts
			state.putBoolean(ExpandableAllocationDialog.KEY_CHANGE_ACCOUNT, false);

			return state;
		}

		@Override
		public void show() {
			// fail to show an allocation dialog with no accounts
			if (MessageUtils.isEmptyCollection(getAccounts())){
				MessageUtils.logError("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
			}
			else{
				super.show();
			}
		}
	}

}
