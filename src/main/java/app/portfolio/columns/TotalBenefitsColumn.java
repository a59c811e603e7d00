/*
 * Shows total benefits for a position or record in the portfolio table. The cell holder draws pips
 * on the value view before the base styling. Its textFor passes cellText to setDescriptionByMode
 * under TOTAL_BENEFITS_COLUMN. getFieldIds asks only for the TOTAL_BENEFITS field.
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

public class TotalBenefitsColumn extends TextColumn {
	/**
	 * Reads the same label keys as AskColumn, so a total-benefits column and an ask column of the
	 * same period carry equal tags.
	 */
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_ASK_OR_BENEFITS_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_ASK_OR_BENEFITS_ID);

	public TotalBenefitsColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.TOTAL_BENEFITS_TITLE)});
		// As in AskColumn, defaults are applied in the constructor and applied again by the
		// factory methods.
		Column.applyDefaults(this);
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new TotalBenefitsColumn("p.total.bfts", primaryId));
	}

	public static Column previousPeriodColumn() {
		// The previous-period column uses "pp.total.bfts" and indexed defaults.
		return Column.applyDefaultsWithIndex(new TotalBenefitsColumn("pp.total.bfts", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.TOTAL_BENEFITS_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public void applyValueStyle(ListItem item, int color) {
				TextView value = getValueView();
				// Pips are drawn before the base styling, which then styles the decorated text.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), value, getValue(item));
				super.applyValueStyle(item, color);
			}

			@Override
			public String textFor(Position data) {
				String result = TotalBenefitsColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "TOTAL_BENEFITS_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getTotalBenefits();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.TOTAL_BENEFITS};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getTotalBenefits();
	}
}
