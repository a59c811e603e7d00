/*
 * Shows unrealized P&L percent for a position or record in the portfolio table, using
 * COLUMN_LAYOUT_ALT. Both text sources pass through CoreUtils.sanitize before display. The cell
 * holder's colours follow the sort-key rule: a key other than Integer.MAX_VALUE is returned as the
 * colour. textFor passes cellText to setDescriptionByMode under UNREALIZED_PNL_COLUMN.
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
import text.CoreUtils;

public class UnrealizedPnlPercColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_UNREALIZED_PNL_PERC_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_UNREALIZED_PNL_PERC_ID);

	public UnrealizedPnlPercColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT_ALT, new String[]{AndroidResources.getString(StringIds2.UNREALIZED_PNL_PERC_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new UnrealizedPnlPercColumn("p.urlzd.pnl.perc", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new UnrealizedPnlPercColumn("pp.urlzd.pnl.perc", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.UNREALIZED_PNL_PERC_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public int getAdjustedColor(ListItem item, int color) {
				// A key of MAX_VALUE falls back to the base adjustment; any other key replaces the
				// colour. For example, a key of 3 makes the method return 3.
				int sortKey = sortKey(item);
				return sortKey == Integer.MAX_VALUE ? super.getAdjustedColor(item, color) : sortKey;
			}

			@Override
			public String textFor(Position data) {
				String result = UnrealizedPnlPercColumn.this.cellText(data);
				// The description key has no PERC in its name, so lookups must use
				// UNREALIZED_PNL_COLUMN exactly.
				BaseUIUtil.setDescriptionByMode(root, result, "UNREALIZED_PNL_COLUMN");
				return result;
			}

			@Override
			public int getDefaultColor(ListItem item) {
				// Uses the same rule, with the fallback colour derived from the value text.
				int sortKey = sortKey(item);
				return sortKey == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(getValue(item), getViewContext()) : sortKey;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		// The Position getter's value is sanitized before display.
		return CoreUtils.sanitize(pos.getUnrealizedPnlPerc());
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.UNREALIZED_PNL_PERC};
	}

	@Override
	public String recordText(Record rec) {
		// The Record getter is named getUnrealizedPnlPercent, not getUnrealizedPnlPerc, and its
		// value is sanitized the same way as the Position value.
		return CoreUtils.sanitize(rec.getUnrealizedPnlPercent());
	}
}
