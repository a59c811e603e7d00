/*
 * Shows time value percent for a position or record in the portfolio table, using
 * COLUMN_LAYOUT_ALT. The header uses the TIME_VALUE_PCT label. The cell holder's textFor passes
 * cellText to setDescriptionByMode under PORTFOLIO_TIME_VALUE_COLUMN. getFieldIds asks for the
 * TIME_VALUE_PCT field.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

public class TimeValuePctColumn extends TextColumn {
	/**
	 * Both ids read the same key, TIME_VALUE_PCT_ID, so the primary and previous-period columns
	 * share a tag. Only their "p." and "pp." id strings tell them apart.
	 */
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.TIME_VALUE_PCT_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.TIME_VALUE_PCT_ID);

	public TimeValuePctColumn(String id, int tag) {
		// Uses the alternate layout, unlike most sibling columns, which use COLUMN_LAYOUT.
		super(id, tag, ViewIds.COLUMN_LAYOUT_ALT, new String[]{AndroidResources.getString(StringIds2.TIME_VALUE_PCT_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new TimeValuePctColumn("p.time.val.pct", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new TimeValuePctColumn("pp.time.val.pct", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.TIME_VALUE_PCT_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				String result = TimeValuePctColumn.this.cellText(data);
				// The description key carries a PORTFOLIO_ prefix that the other columns' keys do
				// not have.
				BaseUIUtil.setDescriptionByMode(root, result, "PORTFOLIO_TIME_VALUE_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getTimeValuePct();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.TIME_VALUE_PCT};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getTimeValuePct();
	}
}
