/*
 * Shows the market value of a position or record in the portfolio table. The header text comes
 * from UiStrings, not from AndroidResources as in the sibling columns; the title still comes from
 * AndroidResources. The cell holder's textFor passes cellText to setDescriptionByMode under
 * MARKET_VALUE_COLUMN. getFieldIds asks only for the MARKET_VALUE field.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.strings.UiStrings;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;

public class MarketValueColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_MARKET_VALUE_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_MARKET_VALUE_ID);

	public MarketValueColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.MARKET_VALUE_TITLE)});
	}

	public static Column primaryColumn() {
		// The primary factory uses plain defaults and "p.mkt.val"; the previous-period factory
		// uses indexed defaults and "pp.mkt.val".
		return Column.applyDefaults(new MarketValueColumn("p.mkt.val", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new MarketValueColumn("pp.mkt.val", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return UiStrings.get(UiStrings.MARKET_VALUE_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				// The same string serves as both the cell text and the row description.
				String result = MarketValueColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "MARKET_VALUE_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getMarketValue();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.MARKET_VALUE};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getMarketValue();
	}
}
