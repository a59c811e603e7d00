/*
 * Drives the scanner list screen. bindFragment wires a ListView to a ScannerListAdapter, whose
 * ScannersListTableModel and ScannersListLoader hold the rows. It also keeps that model on the
 * subscription view so a later bind reuses it. Taps on entry rows open the editor, the add button
 * starts the new-scanner flow, and handleResult turns that flow's result into a stored scanner.
 * Removal takes two steps: confirmRemove records pendingRow and shows dialog 24, whose confirm
 * action runs removeRow, while saveState and restoreState carry pendingRow across recreation.
 */
package app.scanner2;

import app.config.AppServices;
import app.rules.ContentItem;
import app.rules.RuleSetStore;
import app.rules.ScannerContent;
import app.rules.ScannerGroup;
import app.rules.ScannerLabel;
import app.rules.ScannerUtils;
import app.rules.TextItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import app.activity.base.ActivityHost;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.CellValueSource;
import app.shared.ui.table.RecordTableModel;
import app.shared.ui.table.TableAdapter;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.tablemodel.ListItem;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;
import app.compat.AndroidResources;
import app.strings.UiStrings;
import utils.MessageUtils;

/*
 * List of all scanner configurations.
 */
public class ScannerListController {
	public FragmentHost host;
	// index of the row to remove, when user deletes a row
	public int pendingRow = -1;
	/**
	 * Passed to the confirm dialog built in createDialog, so confirming deletes the row held in
	 * pendingRow.
	 */
	public final Runnable removeRowTask = new Runnable() {
		@Override
		public void run() {
			removeRow();
		}
	};

	public ScannerListAdapter adapter;

	public ListView listView;
	public View addButton;
	public View rootView;


	/**
	 * Rows marked selected are the header rows that ScannerRow builds with a nonzero kind, so only
	 * entry rows open the editor; any exception from the cast or the launch is logged rather than
	 * thrown.
	 */
	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			try {
				ScannerRow e = (ScannerRow) adapter.getItem(position);
				if (!e.isSelected()) {
                    openEditor(e.getEntry());
				}
			} catch (Exception ex) {
                MessageUtils.logException(ex);
			}
		}
	};

	public ScannerListAdapter getAdapter() {
		return adapter;
	}

	public void refresh() {
		adapter.reload();
	}

	public final View findView(int viewId) {
		return rootView.findViewById(viewId);
	}

	public final Activity getHostActivity() {
		return host.fragment().getActivity();
	}

	/**
	 * Must run before any other method, since host, rootView, listView and adapter are all set
	 * here.
	 */
	public void bindFragment(FragmentHost fragment, View view) {
		host = fragment;
		rootView = view;

		SubscriptionView subscriptionView = fragment.subscription();

		// May be null on the first bind; the check at the end then stores the adapter's model so
		// the next bind gets the same rows and loader.
		ScannersListTableModel model = subscriptionView.getSubscriber();

		listView = (ListView) findView(ViewIds.scannerList);
		addButton = findView(ViewIds.addScannerButton);
		addButton.setVisibility(View.VISIBLE);
		adapter = new ScannerListAdapter(fragment.fragment(), model);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addScanner();
			}
		});

		host.fragment().getFragment().registerForContextMenu(listView);

		BaseUIUtil.setupEmptyStateFromActivity(getHostActivity(), listView, adapter);

        // The footer stays until its OK button is pressed, which records the message as seen so
        // later binds skip it.
        if (!UserPersistentStorage.getInstance().isScannerMsgSeen()) {
            View footer = LayoutInflater.from(listView.getContext()).inflate(LayoutIds.scannerListFooter,
                    null);
            Button okButton = (Button) footer.findViewById(ViewIds.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PersistentSettingsApi instance = UserPersistentStorage.getInstance();
                    if (instance != null) {
                        instance.setScannerMsgSeen(true);
                    }
                    listView.removeFooterView(footer);
                    getAdapter().notifyChange();
                }
            });
            // Added as not selectable, so a tap on the footer does not reach itemClickListener.
            listView.addFooterView(footer, null, false);
        }

		if (model == null) {
			subscriptionView.setSubscriber(adapter.getTableModel());
		}
	}

	public ListView getListView() {
		return listView;
	}


	public final ScannersListLoader getLoader() {
		return adapter.getTableModel().getLoader();
	}

	public RuleSetStore getStore() {
		return ScannerHelper.getInstance();
	}

	public void handleResult(int requestCode, int resultCode, Intent data) {

		// Builds a new entry from the picker result: the INSTRUMENT_CODE extra selects the group
		// in the store, SCANNER_TYPE_CODE sets the type, the filter state gives the name and
		// exclude type, and the extra params become filters.
		if (requestCode == RequestCodes.NEW_SCANNER) {
			String instrument = data.getStringExtra("INSTRUMENT_CODE");
			EditScannerLogic.EditFilterState filter = data.getParcelableExtra(EditScannerLogic.EditFilterState.parcelKey);
			List<String> params = ScannerHelper.parseExtraParams(data);

			int idx = ScannerUtils.indexOfKey(getStore().getEntries(), instrument);
			ScannerGroup root = (ScannerGroup) getStore().getEntries().get(idx);

			String scannerType = data.getStringExtra("SCANNER_TYPE_CODE");

			final ScannerContent content = new ScannerContent(root.getKey());
			ContentItem item = new ContentItem(content, root);
			content.setType(scannerType);
			content.setName(filter.getEnteredText());

			item.refresh();
			content.setExclude(filter.getSelectedType());
			content.setFilters(params);

			// The loader appends the item after the store's current items and schedules a row
			// rebuild; the store is then saved and the editor opened on the new item.
			getLoader().addScanner(item);
			getStore().save();
			openEditor(item);
		}

		if (requestCode == RequestCodes.RELOAD_SCANNERS) {
			getLoader().scheduleReload();
		}
	}

	public Dialog createDialog(int id) {
		// Matches the id shown by confirmRemove; any other id yields no dialog.
		if (id == 24) {
			return BaseUIUtil.createDialogWithoutCount(getHostActivity(), AndroidResources.getString(StringIds.removeScannerMessage), StringIds.removeConfirmButton, StringIds.removeCancelButton, removeRowTask, null);
		}
		return null;
	}

	public void addScanner() {
		List<ScannerGroup> items = ScannerHelper.getInstance().getEntries();
		// Nothing is launched while the store has no group list.
		if (items != null) {
			Intent intent = new Intent(getHostActivity(), AppServices.activities().newScannerActivity());
			getHostActivity().startActivityForResult(intent, RequestCodes.NEW_SCANNER);
		}
	}

	public void openEditor(TextItem item) {

		Intent intent = new Intent(getHostActivity(), AppServices.activities().scannerActivity());

		// Entries that are not enabled are ContentItem rules, identified by group key and name;
		// enabled ones are ScannerLabel blobs, passed by value and label.
		if (!item.isEnabled()) {
			ContentItem rule = (ContentItem) item;
			intent.putExtra("INSTRUMENT_CODE", rule.getGroup().getKey());
			intent.putExtra("SCANNER_NAME", rule.getContent().getName());
		} else {
			ScannerLabel rule = (ScannerLabel) item;
			intent.putExtra("BLOB", rule.getValue());
			intent.putExtra("SCANNER_NAME", rule.getLabel());
		}

		getHostActivity().startActivityForResult(intent, RequestCodes.OPEN_SCANNER);
	}


	public void confirmRemove(int position) {
		this.pendingRow = position;
		host.showDialog(24);
	}

	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			pendingRow = savedInstanceState.getInt("ROW_TO_REMOVE", -1);
		}
	}

	public void saveState(Bundle outState) {
		// Only a pending row is saved, so restoreState falls back to -1 when none was stored.
		if (pendingRow > -1) {
			outState.putInt("ROW_TO_REMOVE", pendingRow);
		}
	}

	public void removeRow() {
		if (pendingRow > -1) {
			// Only a position below the row count is handed to getItem.
			if (adapter.getRows().size() > pendingRow) {
				ScannerRow row = (ScannerRow) adapter.getCurrentRows().getItem(pendingRow);
				// Header rows and enabled entries are skipped, so only ContentItem scanners are
				// removed; the store is saved after each removal.
				if (!row.isSelected() && !row.getEntry().isEnabled()) {
					getLoader().removeScanner((ContentItem) row.getEntry());
					getStore().save();
				}
			}
		}
		pendingRow = -1;
	}

	public void release() {
		adapter.release();
	}

	/**
	 * One-column table whose cells show each ScannerRow's display text, which is either the entry
	 * text or a header label.
	 */
	public static class ScannerListAdapter extends TableAdapter {

		public ScannerListAdapter(ActivityHost t, ScannersListTableModel model) {
			super(t, model, LayoutIds.scannerListRow,
					new ScannerTableRow(UiStrings.get(UiStrings.scannersColumnTitle), new CellValueSource() {
						@Override
						public String getValue(ListItem row) {
							return ((ScannerRow) row).getDisplayText();
						}
					}));
		}

		/**
		 * Supplies the model type that getTableModel casts to.
		 */
		@Override
		public RecordTableModel createModel(TableAdapter t) {
			return new ScannersListTableModel(t);
		}

		public ScannersListTableModel getTableModel() {
			return (ScannersListTableModel) super.getTableModel();
		}
	}
}
