/*
 * List adapter for strategy rows. Its constructor binds it to the strategies ListView.
 * refreshStrategies rebuilds the rows from PdfManager chart data. It carries expansion and chart
 * image over from the old row at the same position, and then re-expands the highlighted row.
 * Expanded rows use StrategyRowFactory, which supplies ChartRowHolder views and the parent
 * subscription's row subscription.
 */
package pdf.chart;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.pdf.PdfColumnId;
import app.pdf.PdfRowsReply;
import app.pdf.PdfStrategyRow;

import sab.gt.app.R;
import app.shared.activity.base.SubscriptionCallbacks;
import app.shared.ui.table.ColumnBase;
import app.shared.ui.table.RowExpander;
import app.shared.ui.table.TableAdapter2;

import app.tablemodel.ListItem;

import text.CoreUtils;

public class StrategiesListAdapter extends TableAdapter2 {
	public PdfStrategiesSubscription subscription;
	public ListView listView;

	public StrategiesListAdapter(final Activity activity,
			PdfStrategiesSubscription subscription) {
		super(activity, R.layout.pdf_strategies_row_layout, 0,
				new StrategiesTableModel());
		this.subscription = subscription;
		listView = (ListView) activity.findViewById(R.id.pdf_strategies_list);
		listView.setAdapter(this);
		refreshHeaderWidths();
	}

	@Override
	public void notifyExpansionChanged() {
		super.notifyExpansionChanged();
		invalidateOnUi();
		// After an expand or collapse, the list is invalidated and its data refreshed so row
		// heights and holders update.
		notifyDataSetChanged();
	}

	@Override
	public RowExpander createExtras() {
		return new StrategyRowFactory();
	}

	/**
	 * Old rows are matched by position, not by key; StrategyTableRow keeps their state only when
	 * the ids agree.
	 */
	public void refreshStrategies(StrategyTableRow currentStrategy) {
		List<ListItem> rows = getItems();
		int oldSize = rows.size();
		List<ListItem> newRows = new ArrayList<ListItem>();
		int expanded = -1;
		// With no chart data, the list ends up empty.
		PdfRowsReply strategies = PdfManager.getInstance().getChartData();
		if (strategies != null) {
			List<PdfStrategyRow> strategiesData = strategies.getRows();
			for (int i = 0; i < strategiesData.size(); ++i) {
				PdfStrategyRow row = strategiesData.get(i);
				StrategyTableRow old = null;
				// Header rows are never added, so the position counts only non-header rows built
				// so far.
				if (rows.size() > newRows.size()) {
					old = (StrategyTableRow) rows.get(newRows.size());
				}
				// When no old row exists at that position, the given current strategy is used if
				// its name equals this row's strategy name.
				if (old == null && currentStrategy != null
						&& CoreUtils.stringsEqual(currentStrategy.getName(), row.getCellValue(PdfColumnId.strategy))) {
					old = currentStrategy;
				}
				if (!row.isHeader()) {
					StrategyTableRow newRow = new StrategyTableRow(row, old);
					newRows.add(newRow);
					if (newRow.isHighlighted()) {
						expanded = newRows.size() - 1;
					}
				}
			}
		}
		rows.clear();
		rows.addAll(newRows);
		notifyDataSetChanged();
		// If no row is highlighted, the first row is expanded only when the list was empty before
		// and now has rows; with 0 old rows and 3 new ones, row 0 expands.
		if (expanded == -1) {
			if (newRows.size() > 0 && oldSize == 0) {
				expandItemAt(0);
			}
		} else {
			expandItemAt(expanded);
		}
	}

	/**
	 * Builds holders for expanded rows and gives them the row subscription that loads each row's
	 * chart.
	 */
	public class StrategyRowFactory extends RowExpander {
		public ColumnBase createStrategyRowHolder(View view,
				StrategyTableRow row) {
			return new StrategiesTableModel.ChartRowHolder(view);
		}

		@Override
		public SubscriptionCallbacks getSubscription() {
			return StrategiesListAdapter.this.subscription.getRowSubscription();
		}

		@Override
		public void refresh() {
			StrategiesListAdapter.this.refreshOnUi();
		}

		@Override
		public ColumnBase createHolder(View view, int row) {
			return new StrategiesTableModel.ChartRowHolder(view);
		}

		@Override
		public ColumnBase createExpanderHolder(View view, ListItem row) {
			return createStrategyRowHolder(view, (StrategyTableRow) row);
		}
	}
}
