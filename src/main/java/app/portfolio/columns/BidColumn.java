/*
 * Shows the bid price of a position or record in the portfolio table: portfolioText reads it from
 * a Position and recordText from a Record. The cell holder draws pips on the value view before the
 * base styling. Its textFor passes cellText to setDescriptionByMode under BID_COLUMN. getFieldIds
 * asks only for the BID field.
 */
package app.portfolio.columns;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.tablemodel.ListItem;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.CellDecorations;
import app.shared.ui.table.ColorizedColumn;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

public class BidColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_BID_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_BID_ID);


	public BidColumn(String id, int tag) {
		// Unlike AskColumn, the constructor applies no defaults itself, so a BidColumn gets them
		// only through the factory methods below.
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.BID_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new BidColumn("p.bid", primaryId));
	}

	public static Column previousPeriodColumn() {
		// The previous-period variant uses the "pp." id, its own tag and the indexed defaults.
		return Column.applyDefaultsWithIndex(new BidColumn("pp.bid", previousPeriodId));
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public void applyValueStyle(ListItem item, int color) {
				TextView value = getValueView();
				// The pips depend on the group column of the item and the current value, and they
				// are drawn before super styles the text.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), value, getValue(item));
				super.applyValueStyle(item, color);
			}

			@Override
			public String textFor(Position data) {
				String result = BidColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "BID_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getBid();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.BID};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getBid();
	}
}
