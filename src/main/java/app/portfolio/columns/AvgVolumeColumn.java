/*
 * Shows the average volume of a position or record in the portfolio table. The cell holder's
 * textFor passes cellText to setDescriptionByMode and returns it unchanged. getFieldIds asks only
 * for the AVG_VOLUME field. The header text uses the AVG_VOLUME label, while the constructor
 * passes the AVG_VOLUME title.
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

public class AvgVolumeColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_AVG_VOLUME_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_AVG_VOLUME_ID);

	public AvgVolumeColumn(String id, int tag) {
		super(id, tag, ViewIds.COLUMN_LAYOUT, new String[]{AndroidResources.getString(StringIds2.AVG_VOLUME_TITLE)});
	}

	public static Column primaryColumn() {
		// The primary column gets plain defaults; the previous-period one gets indexed defaults
		// and the "pp." id.
		return Column.applyDefaults(new AvgVolumeColumn("p.avg.vol", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new AvgVolumeColumn("pp.avg.vol", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.AVG_VOLUME_LABEL);
	}

	@Override
	public TextColumn.CellHolder createCellHolder(View root) {
		return new TextColumn.CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				String result = AvgVolumeColumn.this.cellText(data);
				// The description key is AVG_DLY_VOLUME_COLUMN, not a name built from the class
				// name, so lookups must use that exact key.
				BaseUIUtil.setDescriptionByMode(root, result, "AVG_DLY_VOLUME_COLUMN");
				return result;
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getAvgVolume();
	}

	@Override
	public Integer[] getFieldIds() {
		return new Integer[]{MarketDataField.AVG_VOLUME};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getAvgVolume();
	}
}
