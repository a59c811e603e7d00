/*
 * Shows a position's or record's ask price in the portfolio table: portfolioText reads it from a
 * Position and recordText from a Record. createCellHolder builds the per-row holder. Its textFor
 * takes the column's cellText and passes it to BaseUIUtil.setDescriptionByMode under the key
 * ASK_COLUMN before returning it. Its applyValueStyle draws pips on the value view before the base
 * styling runs. getFieldIds asks for the one ASK market-data field.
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

public class AskColumn extends TextColumn {
	/**
	 * Uses the same label key as TotalBenefitsColumn, so the two columns get equal primary and
	 * previous-period tags.
	 */
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_ASK_OR_BENEFITS_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_ASK_OR_BENEFITS_ID);


	public AskColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.ASK_TITLE)});
		// Defaults are applied to every instance, even one built directly; the factory methods
		// then apply them again.
		Column.applyDefaults(this);
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new AskColumn("p.ask", primaryId));
	}

	public static Column previousPeriodColumn() {
		// The previous-period variant differs from the primary one by its "pp." id prefix, its tag
		// and the indexed defaults.
		return Column.applyDefaultsWithIndex(new AskColumn("pp.ask", previousPeriodId));
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public void applyValueStyle(ListItem item, int color) {
				TextView value = getValueView();
				// Pips go on first so that the base styling runs over the decorated view.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), value, getValue(item));
				super.applyValueStyle(item, color);
			}

			@Override
			public String textFor(Position data) {
				String result = AskColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "ASK_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getAsk();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.ASK};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getAsk();
	}
}
