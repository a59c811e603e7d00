/*
 * Shows realized P&L for a position or record in the portfolio table. The cell holder overrides
 * both the adjusted and the default colour with the same rule: a row sort key other than
 * Integer.MAX_VALUE is used as the colour directly. textFor passes cellText to
 * setDescriptionByMode under REALIZED_PNL_COLUMN. getLabel returns the same title string the
 * constructor passes.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.tablemodel.ListItem;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

public class RealizedPnlColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_REALIZED_PNL_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_REALIZED_PNL_ID);

	public RealizedPnlColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.REALIZED_PNL_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new RealizedPnlColumn("p.rlz.pnl", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new RealizedPnlColumn("pp.rlz.pnl", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.REALIZED_PNL_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public int getAdjustedColor(ListItem item, int color) {
				// A key of Integer.MAX_VALUE falls back to the base adjustment of the given
				// colour; any other key replaces the colour. For example, a key of 5 makes the
				// method return 5 whatever the colour argument is.
				int sortKey = sortKey(item);
				return sortKey == Integer.MAX_VALUE ? super.getAdjustedColor(item, color) : sortKey;
			}

			@Override
			public String textFor(Position data) {
				String result = RealizedPnlColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "REALIZED_PNL_COLUMN");
				return result;
			}

			@Override
			public int getDefaultColor(ListItem item) {
				// Uses the same MAX_VALUE rule, except that the fallback derives the colour from
				// the value text.
				int sortKey = sortKey(item);
				return sortKey == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(getValue(item), getViewContext()) : sortKey;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getRealizedPnl();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.REALIZED_PNL};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getRealizedPnl();
	}

	@Override
	public String getLabel() {
		// Returns the title string rather than the header label, so the label and the header can
		// differ.
		return AndroidResources.getString(StringIds2.REALIZED_PNL_TITLE);
	}
}
