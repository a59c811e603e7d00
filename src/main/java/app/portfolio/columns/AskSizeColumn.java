/*
 * Shows the ask size of a position or record in the portfolio table. The header uses the ASK_SIZE
 * label, while the constructor passes the ASK_SIZE title. The cell holder's textFor takes cellText
 * and passes it to setDescriptionByMode under ASK_SIZE_COLUMN before returning it. getFieldIds
 * asks only for the ASK_SIZE market-data field.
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

public class AskSizeColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_ASK_SIZE_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_ASK_SIZE_ID);

	public AskSizeColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.ASK_SIZE_TITLE)});
	}

	public static Column primaryColumn() {
		// The primary factory applies plain defaults; previousPeriodColumn uses the indexed
		// variant together with the "pp." id.
		return Column.applyDefaults(new AskSizeColumn("p.ask.sz", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new AskSizeColumn("pp.ask.sz", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.ASK_SIZE_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				// The same string is both the displayed text and the row description, so the two
				// stay in step.
				String result = AskSizeColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "ASK_SIZE_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getAskSize();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.ASK_SIZE};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getAskSize();
	}
}
