/*
 * Shows the average price of a position or record in the portfolio table. The cell holder draws
 * pips, reports the value as always known and turns off sign-based and adjustable colouring. It
 * picks the default colour from the row's sort key. textFor passes cellText to
 * setDescriptionByMode under AVG_PRICE_COLUMN. getFieldIds asks for the AVG_PRICE field.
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

public class AvgPriceColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_AVG_PRICE_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_AVG_PRICE_ID);

	public AvgPriceColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.AVG_PRICE_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new AvgPriceColumn("p.avg.price", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new AvgPriceColumn("pp.avg.price", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.AVG_PRICE_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public void applyValueStyle(ListItem item, int color) {
				TextView value = getValueView();
				// Pips are drawn before the base styling is applied.
				CellDecorations.applyPips(ColorizedColumn.asGroupColumn(item), value, getValue(item));
				super.applyValueStyle(item, color);
			}

			@Override
			public boolean isValueKnown() {
				// Returns true for every row, whatever the position holds.
				return true;
			}

			@Override
			public String textFor(Position data) {
				String result = AvgPriceColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "AVG_PRICE_COLUMN");
				return result;
			}

			@Override
			public int getDefaultColor(ListItem item) {
				// When sortKey returns Integer.MAX_VALUE, the colour comes from the value text
				// through getValueTextColorRes; any other key is returned directly as the colour.
				// For example, a key of MAX_VALUE with a value "12.50" gives the colour that
				// getValueTextColorRes picks for "12.50".
				int sortKey = sortKey(item);
				return sortKey == Integer.MAX_VALUE ? BaseUIUtil.getValueTextColorRes(getValue(item), getViewContext()) : sortKey;
			}

			@Override
			public boolean isColorAdjustable() {
				// With both colouring switches returning false, the value is not recoloured by its
				// sign or by adjustment, and getDefaultColor decides the colour.
				return false;
			}

			@Override
			public boolean isColorBySign() {
				return false;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getAvgPrice();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.AVG_PRICE};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getAvgPrice();
	}
}
