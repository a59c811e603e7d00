/*
 * Keeps the scanner list rows in step with the RuleSetStore. Every add, insert or remove changes
 * the store, then rebuildRows runs on the UI thread through host.runOnUi. startListening requests
 * the store's data, and the callback sets busy and triggers the same rebuild when loading is done.
 */
package app.scanner2;

import app.rules.ContentItem;
import app.rules.RuleSetStore;
import app.rules.TextItem;

import amc.table.ListState;

import java.util.List;

import app.strings.UiStrings;
import scanner.ScannerContext;
import app.tablemodel.ItemVector;
import app.tablemodel.ListModelBase;

public class ScannersListLoader  {

	public final ListModelBase table;
	public final ScannerContext host;
	public final RuleSetStore store;
	public boolean busy;

	public ScannersListLoader(final ScannerContext host) {
		this.host = host;
		table = host.getModel();
		table.setState(ListState.LOADING, UiStrings.get(UiStrings.loadingText));
		store = host.getRuleSetStore();
	}

	public final Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
            rebuildRows();
		}
	};

	public void addScanner(ContentItem scanner) {
		insertScanner(scanner, store.getItems().size());
	}

	public void insertScanner(ContentItem scanner, int position) {
		store.insertItem(scanner,position);
		scheduleReload();
	}

	/**
	 * Rows are rebuilt from scratch: one header of kind 1, then one row per store item. With 3
	 * items the list holds 4 rows and item i sits at position i + 1.
	 */
	public final void rebuildRows() {
		final ItemVector vector = table.getItems();
		vector.removeAllElements();
		List<TextItem> items = store.getItems();
		final int itemsCount = items.size();
		vector.add(new ScannerRow(null, 1)); // header row

		for (int i = 0; i < itemsCount; i++) {
			vector.add(new ScannerRow(items.get(i), 0));
		}
        table.refreshAll();
	}

	public void scheduleReload() {
		host.runOnUi(reloadTask);
	}

	public void removeScanner(ContentItem scanner) {
		store.removeItem(scanner);
		scheduleReload();
	}

	/**
	 * Requests the scanner definitions; the listener rebuilds the rows when they arrive.
	 */
	public void startListening() {
        // Reset before the request; either callback sets it, and ScannersListTableModel.refreshAll
        // reads it to decide whether to show progress.
        busy = false;
		store.requestLoad(dataListener);
	}

	public RuleSetStore.LoadCallback dataListener = new RuleSetStore.LoadCallback() {
		@Override
		public void onRaw(String raw) {
			busy = true;
			host.showStatus(raw);
		}

		@Override
		public void onDone() {
			busy = true;
			host.runOnUi(reloadTask);
		}
	};

	public boolean isBusy() {
		return busy;
	}
}
