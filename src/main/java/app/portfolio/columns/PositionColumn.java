/*
 * Shows the position's name in the portfolio table and controls an option-exercise element in its
 * cell. It uses POSITION_LAYOUT instead of the shared column layout. The cell holder finds the
 * position value view once and sets its exercise visibility after each base updateCell. It reports
 * the value as always known and colours it only from its text. getFieldIds adds OPTION_POSITION
 * when option data is enabled. getActionId returns the position cell layout id.
 */
package app.portfolio.columns;

import android.view.View;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.tablemodel.ListItem;
import control.Control;
import control.Record;
import portfolio.Position;
import res.LabelKeys;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import app.shared.ui.table.Column;
import app.shared.util.BaseUIUtil;
import app.shared.util.OptionExerciseHelper;

public class PositionColumn extends TextColumn {
	public static final int primaryId = AndroidResources.getInteger(LabelKeys.PRIMARY_POSITION_ID);
	public static final int previousPeriodId = AndroidResources.getInteger(LabelKeys.PREVIOUS_POSITION_ID);

	public PositionColumn(String id, int tag) {
		super(id, tag, ViewIds.POSITION_LAYOUT, new String[]{AndroidResources.getString(StringIds2.POSITION_TITLE)});
	}

	public static Column primaryColumn() {
		return Column.applyDefaults(new PositionColumn("p.pos", primaryId));
	}

	public static Column previousPeriodColumn() {
		return Column.applyDefaultsWithIndex(new PositionColumn("pp.pos", previousPeriodId));
	}

	@Override
	public String getHeaderText() {
		return AndroidResources.getString(StringIds2.POSITION_LABEL);
	}

	@Override
	public CellHolder createCellHolder(View root) {
		// Looked up once when the holder is made and captured by the anonymous holder, so the same
		// view is reused on every updateCell.
		View valueView = root.findViewById(ViewIds.POSITION_VALUE_VIEW);
		return new CellHolder(root, getHeaderId(), getWeight()) {
			@Override
			public String textFor(Position data) {
				String result = PositionColumn.this.cellText(data);
				BaseUIUtil.setDescriptionByMode(root, result, "POSITION_COLUMN");
				return result;
			}

			// A child position takes its display name from its Record, or "" when there is no
			// record. Any other position uses its own display name.
			public final String positionText(Position pos) {
				if (pos.isChild()) {
					Record rec = pos.getRecord();
					return rec != null ? rec.getDisplayName() : "";
				}
				return pos.getDisplayName();
			}

			@Override
			public void updateCell(int position, ListItem item) {
				// The base update runs first, and the exercise visibility is set afterwards so it
				// applies to the freshly filled row.
				super.updateCell(position, item);
				String positionText = positionText(portfolioOf(item));
				OptionExerciseHelper.applyOptionExerciseVisibility(valueView, positionText);
			}

			@Override
			public boolean isValueKnown() {
				// With value always known and sign-based and adjustable colouring off,
				// getDefaultColor alone sets the colour.
				return true;
			}

			@Override
			public boolean isColorAdjustable() {
				return false;
			}

			@Override
			public boolean isColorBySign() {
				return false;
			}

			@Override
			public int getDefaultColor(ListItem item) {
				// The colour comes from getValueTextColorRes applied to the value string, with no
				// sort-key override as in AvgPriceColumn.
				String format = getValue(item);
				return BaseUIUtil.getValueTextColorRes(format, getViewContext());
			}
		};
	}

	@Override
	public String portfolioText(Position pos) {
		return pos.getName();
	}

	@Override
	public Integer[] getFieldIds() {
		// Checked on every call, so the field list follows the cache manager's current option-data
		// setting: two fields when it is enabled, one when it is not.
		boolean isOptionDataEnabled = Control.getInstance().getCacheManager().isOptionDataEnabled();
		return isOptionDataEnabled ? new Integer[]{MarketDataField.POSITION, MarketDataField.OPTION_POSITION} : new Integer[]{MarketDataField.POSITION};
	}

	@Override
	public String recordText(Record rec) {
		return rec.getName();
	}

	@Override
	public int getActionId() {
		return LayoutIds.POSITION_CELL_LAYOUT;
	}
}
