/*
 * Defines the position column and its cells. The field list is built from the position field plus
 * fields enabled by CacheManager flags. createCell builds either a basic cell or, for the detailed
 * variant, a PositionDetailCell that also toggles a header and the value view. When a record has a
 * contract, OptionExerciseHelper decides whether the exercise label shows and its holder becomes
 * clickable, and a click opens the exercise screen for the bound row. Selected rows hide these
 * parts instead of refreshing the value.
 */
package app.shared.ui.table;

import static res.ActionIds.POSITION_ACTION_ID;
import static res.LabelKeys.POSITION_WIDTH;
import static res.StringIds2.POSITION_SHORT;
import static res.ViewIds.POSITION_ICON;
import static res.ViewIds.POS_DETAIL_CLICK;
import static res.ViewIds.POS_DETAIL_HEADER;
import static res.ViewIds.POS_DETAIL_LABEL;
import static res.ViewIds.POS_DETAIL_LAYOUT;

import android.view.View;

import control.Control;
import control.OrderTicket;
import control.Record;

import app.compat.AndroidResources;
import app.flags.MarketDataField;
import app.sorting.ValueComparator;
import app.tablemodel.ListItem;
import app.tablemodel.LoginListItem;
import app.shared.util.BaseUIUtil;
import app.shared.util.OptionExerciseHelper;

import java.util.ArrayList;
import java.util.List;

public class PositionColumn extends RecordColumn2 {

	/**
	 * This flag is set only by the no-argument constructor; createCell reads it to choose
	 * PositionDetailCell over PositionBasicCell.
	 */
	public boolean detailed;

	public PositionColumn(final String id, final int width, final int orderWeight) {
		super(id, width, orderWeight, POS_DETAIL_LAYOUT, new String[] {
			AndroidResources.getString(POSITION_SHORT)
		});
	}

	public PositionColumn() {
		this("no", Integer.MAX_VALUE, 1);
		detailed = true;
	}

	@Override
	public Integer[] getWidths() {
		// S_POS is always requested. S_MAKS is added when extra fields are enabled, and both
		// S_EXPIRES and S_SYMBOL_CONTRACT_ID when extended records are enabled, so the array holds
		// one to four codes.
		final List<Integer> codes = new ArrayList<Integer>();
		codes.add(MarketDataField.S_POS);
		if (Control.getInstance().getCacheManager().isExtraFieldsEnabled()) {
			codes.add(MarketDataField.S_MAKS);
		}
		if (Control.getInstance().getCacheManager().isExtendedRecordsEnabled()) {
			codes.add(MarketDataField.S_EXPIRES);
		}
		if (Control.getInstance().getCacheManager().isExtendedRecordsEnabled()) {
			codes.add(MarketDataField.S_SYMBOL_CONTRACT_ID);
		}
		final Integer[] widths = new Integer[codes.size()];
		codes.toArray(widths);
		return widths;
	}

	@Override
	public String formatValue(final OrderTicket ticket) {
		return ((Record)ticket).getPositionName();
	}

	@Override
	public ColumnBase createCell(final View view) {
		final View layoutHeader = view.findViewById(POS_DETAIL_HEADER);
		final View labelSign = view.findViewById(POS_DETAIL_LABEL);
		final View labelSignHolder = view.findViewById(POS_DETAIL_CLICK);
		final PositionBasicCell cell;
		// Detailed cells use POS_DETAIL_LAYOUT as their decorator id, basic cells POSITION_ICON.
		if (detailed) {
			cell = new PositionDetailCell(this, view, POS_DETAIL_LAYOUT, labelSign, labelSignHolder, layoutHeader);
		} else {
			cell = new PositionBasicCell(view, POSITION_ICON, labelSign, labelSignHolder);
		}
		// labelSignHolder is used without its own null check, so a layout that has
		// POS_DETAIL_LABEL must also have POS_DETAIL_CLICK.
		if (labelSign != null) {
			labelSignHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					final ListItem item = cell.getItem();
					// A hidden label means the row offers no exercise, and a null item means the
					// cell has not been bound yet; either stops the click.
					if (labelSign.getVisibility() == View.VISIBLE && item != null) {
						OptionExerciseHelper.openOptionExerciseScreen(RecordColumn2.getRecord(item));
					}
				}
			});
			// The holder starts unclickable; applyClickable turns it on once a bound row allows
			// it.
			labelSignHolder.setClickable(false);
		}
		return cell;
	}

	public static Column createColumn() {
		// Unlike the other columns, this factory sets the icon, action and sort order directly
		// instead of going through Column.applyDefaultsWithSort.
		final PositionColumn column = new PositionColumn("rp.pos", AndroidResources.getInteger(POSITION_WIDTH), 5);
		column.setIconRes(POSITION_ICON);
		column.setActionId(POSITION_ACTION_ID);
		column.setSortOrder(ValueComparator.DOUBLE_ORDER);
		return column;
	}

	/**
	 * Cell of the position column. getTicketText works out visibility from the record, and
	 * applyVisibility is the hook that subclasses fill in.
	 */
	public class PositionBasicCell extends ColumnViewHolder {

		public final View labelView;
		public final View clickView;
		/** The row the cell shows (the exercise label's click opens its record); null before the first bind. */
		private ListItem m_item;

		public PositionBasicCell(final View cellView, final int decoratorView, final View labelView, final View clickView) {
			super(cellView, decoratorView, PositionColumn.this.getColumnWidth());
			this.labelView = labelView;
			this.clickView = clickView;
		}

		@Override
		public boolean canExpand(final LoginListItem item) {
			return true;
		}

		@Override
		public String getTicketText(final OrderTicket ticket) {
			final Record record = (Record)ticket;
			final String positionName = record.getPositionName();
			BaseUIUtil.setDescriptionByMode(getValueView(), positionName, "POS_COLUMN");
			// Records with a contract get VISIBLE and others GONE, with getPositionSubtitle passed
			// as the label text.
			applyVisibility(record.hasContract() ? View.VISIBLE : View.GONE, record.getPositionSubtitle());
			return positionName;
		}

		/**
		 * This hook is empty here, so basic cells change no visibility; PositionDetailCell
		 * overrides it.
		 */
		public void applyVisibility(final int visibility, final String text) {
		}

		public void applyClickable(final int visibility, final String text) {
			if (labelView != null) {
				boolean clickable = false;
				if (visibility == View.VISIBLE) {
					// A visible label takes its clickability from
					// OptionExerciseHelper.applyOptionExerciseVisibility on the text; otherwise
					// the label is hidden and the holder made unclickable.
					clickable = OptionExerciseHelper.applyOptionExerciseVisibility(labelView, text);
				} else {
					labelView.setVisibility(View.GONE);
				}
				clickView.setClickable(clickable);
			} else {
				clickView.setClickable(false);
			}
		}

		public ListItem getItem() {
			return m_item;
		}

		@Override
		public void updateValue(final ListItem item) {
			// The item is stored before the selection check so the click listener can read the row
			// even while it is selected.
			m_item = item;
			if (item.isSelected()) {
				// A selected row hides its parts through applyVisibility and skips
				// super.updateValue, so its value is not refreshed.
				applyVisibility(View.GONE, "");
			} else {
				super.updateValue(item);
			}
		}

		@Override
		public boolean isColorAdjustable() {
			return false;
		}

		@Override
		public boolean isColorBySign() {
			return false;
		}
	}
}
