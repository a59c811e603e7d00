/*
 * Adapter for scanner quote rows, built with symbol, last, change and error columns, that keeps
 * one row expanded in step with the selection helper's selected name. Each data change or
 * invalidation calls selectMatchingRow, which expands the row whose sort key equals that name.
 * pendingSize makes this happen once per row set until resetPendingSize is called. Its
 * ScannerTableDelegate does the expanding and writes the expanded id back as the selected name, so
 * selection and expansion follow each other. The owner fragment supplies the row subscription.
 */
package scanners.quotes;

import android.app.Activity;
import android.view.View;

import app.compat.AndroidResources;
import app.scanner2.ScannerFragmentBase;
import app.scanner2.ScannerQuoteHost;
import app.scanner2.ScannerQuoteTableModel;
import app.scanner2.ScannerTableAdapter;
import app.tablemodel.ListItem;

import sab.gt.app.R;
import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.ui.table.ChangeColumn;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.ErrorColumn;
import app.shared.ui.table.LastColumn;
import app.shared.ui.table.RecordViewHolder;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.SymbolColumn;

import scanner.ScannerTableModelController;

import text.CoreUtils;
import utils.CollectionUtil;

import java.util.List;

public class ScannerQuotesAdapter extends ScannerTableAdapter {

	/**
	 * Read once, when the class loads, from an integer resource and given to the last-price column
	 * as its width.
	 */
	public static final int COLUMN_WIDTH_PERCENT = AndroidResources.getInteger(R.integer.scanners_last_column_width_percent);
	public final ScannerFragmentBase owner;
	public Runnable dataChangedCallback;
	/**
	 * Zero means the selected row has not yet been matched for the current rows; it is set to the
	 * row count on the first non-empty pass.
	 */
	public int pendingSize = 0;

	public ScannerQuotesAdapter(Activity activity, ScannerQuoteTableModel model, ScannerFragmentBase owner) {
		super(activity, model, R.layout.scanner_quote_row, new SymbolColumn(), new LastColumn(COLUMN_WIDTH_PERCENT), new ChangeColumn(), null, null, new ErrorColumn());
		this.owner = owner;
		String selectedName = this.getQuoteModel().getSelectionHelper().getSelectedName();
		// The expanded key is made consistent with the rows before the stored selection is
		// expanded by name.
		this.m_expandLogic.ensureExpandedKey(this.getRows());
		if (CoreUtils.isNotBlank(selectedName)) {
			this.m_expandLogic.expandByKey(this.getRows(), selectedName, -1);
		}

	}

	public void resetPendingSize() {
		this.pendingSize = 0;
	}

	public void setDataChangedCallback(Runnable callback) {
		this.dataChangedCallback = callback;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		this.selectMatchingRow();
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		this.selectMatchingRow();
	}

	/** Collapses the expanded row (the tapped row's expansion starts from a clean state). */
	public void resetRowState() {
		if (RowExpander.isSet(m_expandLogic)) {
			m_expandLogic.resetExpansion(getActiveRows());
		}
	}

	/** Expands the row at the position (the expander collapses the previous one). */
	public void toggleRow(int position) {
		if (RowExpander.isSet(m_expandLogic)) {
			m_expandLogic.expandAt(position, getActiveRows());
		}
	}

	@Override
	public RowExpander allocateExpandLogic() {
		return this.new ScannerTableDelegate();
	}

	// Expands the row matching the selected name once, until resetPendingSize() is called.
	public final void selectMatchingRow() {
		// For example, the first notification with 12 rows and the selected name at index 4 sets
		// pendingSize to 12, expands row 4 and runs the callback; later notifications skip the
		// lookup.
		if (this.pendingSize == 0) {
			var rows = this.getRows();
			int size;
			if (rows != null) {
				size = rows.size();
			} else {
				size = 0;
			}

			// An empty or null row list leaves pendingSize at 0, so the next notification tries
			// again. A blank name still sets pendingSize, so no retry follows.
			if (size > 0) {
				String selectedName = this.getQuoteModel().getSelectionHelper().getSelectedName();
				this.pendingSize = size;
				if (CoreUtils.isNotBlank(selectedName)) {
					int index = CollectionUtil.indexOfMatch(rows, item -> CoreUtils.stringsEqual(((ListItem) item).getSortKey(), selectedName));
					if (index >= 0) {
						// Goes through the delegate, which also stores the expanded id as the
						// selected name.
						this.m_expandLogic.expandAt(index, rows);
						if (this.dataChangedCallback != null) {
							this.dataChangedCallback.run();
						}
					}
				}

			}
		}
	}

	public class ScannerTableDelegate extends RowExpander {
		@Override
		public ColumnBase createHolder(View view, int position) {
			return new RecordViewHolder(view);
		}

		@Override
		public ColumnBase createExpanderHolder(View view, ListItem item) {
			return new RecordViewHolder(view);
		}

		@Override
		public void refresh() {
			ScannerQuotesAdapter.this.notifyChange();
		}

		@Override
		public SubscriptionCallbacks getSubscription() {
			// With no owner or no host, no subscription is returned.
			ScannerQuoteHost quoteHost = ScannerQuotesAdapter.this.owner != null ? ScannerQuotesAdapter.this.owner.getSubscription() : null;
			return quoteHost != null ? quoteHost.getRowSubscription() : null;
		}

		@Override
		public boolean expandAt(int position, List rows) {
			// After the base expansion, the expanded id becomes the selected name, so a later
			// selectMatchingRow finds the same row; without a selection helper only the expansion
			// happens.
			boolean expanded = super.expandAt(position, rows);
			ListItem item = (ListItem) rows.get(position);
			ScannerTableModelController selectionHelper = ScannerQuotesAdapter.this.getQuoteModel().getSelectionHelper();
			if (selectionHelper != null) {
				selectionHelper.setSelectedName(this.getExpandedId());
			}

			return expanded;
		}
	}
}
