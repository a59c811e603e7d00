/*
 * Shows trading volume for a position or record in the portfolio table. The header uses the VOLUME
 * label, while the constructor passes the VOLUME title. The cell holder's textFor passes cellText
 * to setDescriptionByMode under VOLUME_COLUMN and returns the same string. getFieldIds asks only
 * for the VOLUME field.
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

public class VolumeColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_VOLUME_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_VOLUME_ID);

	public VolumeColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.VOLUME_TITLE)});
	}

	public static Column primaryColumn() {
		// The primary column gets plain defaults and "p.volume"; the previous-period column gets
		// indexed defaults and "pp.volume".
		return Column.applyDefaults(new VolumeColumn("p.volume", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new VolumeColumn("pp.volume", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.VOLUME_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				String result = VolumeColumn.this.cellText(data);
				// The displayed text and the row description are the same string.
				BaseUIUtil.setDescriptionByMode(root, result, "VOLUME_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getVolume();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.VOLUME};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getVolume();
	}
}
