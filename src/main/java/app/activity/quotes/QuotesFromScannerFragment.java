/*
 * Scanner results screen: a search fragment that shows scanner quotes, makes the scanner panel
 * visible and wires two buttons. Save symbols copies the current page into watchlist pages and
 * reports the outcome in a snackbar. Add to monitor reads the scanner id, name, read-only flag and
 * collapse flag from the fragment arguments and hands them to the scanner subscription. Row clicks
 * and subscription creation otherwise follow the search fragment, with scanner types swapped in.
 */
package app.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.AndroidResources;
import app.config.DialogFactory;
import app.contract.state.ContractSelectedParcelable;

import control.Control;
import control.Record;

import app.quotes.QuotePage;
import app.quotes.QuotesPageTracker;
import app.quotes.QuotesTableRow;

import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;

import app.strings.UiStrings;

import utils.StringCallback;

import app.watchlist.QuotePersistentItem;

public class QuotesFromScannerFragment extends QuotesSearchFragment {

	public QuotesFromScannerFragment() {
	}

	@Override
	public void refreshIfNeeded(boolean isUpdating) {
	}

	@Override
	public QuotesSearchSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
		// The scanner subscription is used so that addToMonitor is available, and it is restored
		// from the same arguments that carry the scanner id.
		QuotesSearchSubscription quotesSubscription = new ScannerQuotesSubscription(createSubscriptionKey(), layoutType());
		quotesSubscription.restoreFromBundle(getArguments());
		return quotesSubscription;
	}

	@Override
	public Intent createOpenContractDetailsIntent(QuotePersistentItem quotePage, Record contract, ContractSelectedParcelable[] contractSelectedParcelableArr, boolean z) {
		Intent createOpenContractDetailsIntent = super.createOpenContractDetailsIntent(quotePage, contract, contractSelectedParcelableArr, z);
		// Contract details opened from here get the transparent extra on top of what the base
		// intent carries.
		createOpenContractDetailsIntent.putExtra("sab.gt.activity.transparent", true);
		return createOpenContractDetailsIntent;
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
		super.onViewCreatedGuarded(view, savedInstanceState);
		BaseUIUtil.setVisibleOrGone(view.findViewById(R.id.runned_scanner_panel), true);
		final View saveSymbolsView = view.findViewById(R.id.save_symbols);
		if (saveSymbolsView != null) {
			saveSymbolsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback's result is the string placed into the added-as-watchlist
					// message; a failure message is shown as a non-important snackbar.
					QuotesPageTracker.copyWatchlistPages(pageTracker().getCurrentPage(), new StringCallback() {
						@Override
						public void onResult(Object createValue) {
							String data = (String) createValue;
							showAddedMessage(data);
						}

						@Override
						public void onFailure(String message) {
							showSnackBar(message, false);
						}

						public void showAddedMessage(String result) {
							showSnackBar(UiStrings.replaceArg(AndroidResources.getString(R.string.SCANNER_ADDED_AS_WATCHLIST), result), true);
						}
					});
				}
			});
		}
		View addToMonitor = view.findViewById(R.id.add_to_monitor);
		if(addToMonitor != null){
			addToMonitor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bundle.getBoolean returns false for a missing key, so absent flags mean not
					// read-only and no collapse.
					Bundle args = QuotesFromScannerFragment.this.getArguments();
					String scannerId = args.getString("sab.gt.activity.QuotesFromScannerActivity.scannerId");
					String scanName = args.getString("sab.gt.quotes.pageName");
					boolean isReadOnly = args.getBoolean("sab.gt.activity.QuotesFromScannerActivity.scannerReadOnly");
					boolean collapseOnDone = args.getBoolean("sab.gt.intent.collapse.stack.on.done");
					QuotesSubscription subscription = QuotesFromScannerFragment.this.quotesSubscription();
					// With any other subscription type the button does nothing.
					if (subscription instanceof ScannerQuotesSubscription) {
						((ScannerQuotesSubscription) subscription).addToMonitor(scannerId, scanName, isReadOnly, collapseOnDone);
					}
				}
			});
		}
	}

	@Override
	public QuotesAdapter createQuotesAdapter(QuotePage page, boolean readOnly) {
		// The scanner adapter drops the column that the scanner does not show.
		return new ScannerQuotesAdapter(this, this, page, readOnly, m_tableRowListener, quotesSubscription(), layoutType());
	}

	@Override
	public void onListItemClick(int position, RecyclerView.Adapter adapter) {
		QuotesTableRow row = (QuotesTableRow) ((QuotesAdapter) adapter).getSortedRow(position);
		// While the cache manager is available, a click on an already selected row is ignored;
		// otherwise the base handling runs.
		if (!Control.getInstance().getCacheManager().isAvailable() || !row.isSelected()) {
			super.onListItemClick(position, adapter);
		}
	}

	/**
	 * Runs on the UI thread. It shows a snackbar in the activity's coordinator view if there is
	 * one, else a long toast on the dialog factory's current activity, else nothing.
	 */
	public void showSnackBar(final String message, final boolean isImportant) {
		BaseUIUtil.runOnUiOrPlatform(new Runnable() {
			@Override
			public void run() {
				Activity activity = QuotesFromScannerFragment.this.activity();
				View root;
				if (activity != null){
					root = activity.findViewById(R.id.coordinator);
				} else {
					root = null;
				}
				if (root != null) {
					BaseUIUtil.showSnackbarText(activity, root, message, isImportant);
				} else if (DialogFactory.getCurrentActivity() != null){
					Toast.makeText(DialogFactory.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
