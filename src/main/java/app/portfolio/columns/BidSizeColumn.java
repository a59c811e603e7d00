/*
 * Shows the bid size of a position or record in the portfolio table. The header uses the BID_SIZE
 * label, while the constructor uses the BID_SIZE title. The cell holder's textFor passes cellText
 * to setDescriptionByMode under BID_SIZE_COLUMN before returning it. getFieldIds asks only for the
 * BID_SIZE field.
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

public class BidSizeColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_BID_SIZE_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_BID_SIZE_ID);

	public BidSizeColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.BID_SIZE_TITLE)});
	}

	public static Column primaryColumn() {
		// Plain defaults go on the primary column; indexed defaults and the "pp." id go on the
		// previous-period column.
		return Column.applyDefaults(new BidSizeColumn("p.bid.sz", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new BidSizeColumn("pp.bid.sz", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.BID_SIZE_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				// The returned string doubles as the row description, so both always match.
				String result = BidSizeColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "BID_SIZE_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getBidSize();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.BID_SIZE};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getBidSize();
	}
}
