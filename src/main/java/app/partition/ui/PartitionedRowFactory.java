/*
 * Defines a table column whose cells are BackgroundHolder instances that paint the background
 * behind cash and position rows. For those two row types, createRowView takes the parent of the
 * cell's row view and lets setRowBackground choose between the plain row drawable and the
 * section-bottom drawable. Other row types get no background, and null is returned.
 */
package app.partition.ui;

import android.view.Gravity;
import android.view.View;

import app.compat.AndroidResources;
import app.partitioned.CymeRexRow;
import cymerex.ui.RowBackgroundBase;
import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.ui.table.CellHolder;
import app.shared.ui.table.Column;

public class PartitionedRowFactory extends Column {
	public PartitionedRowFactory() {
		super(50, Gravity.END, R.id.column_1, new String[]{AndroidResources.getString(R.string.UNKNOWN)});
	}

	@Override
	public CellHolder createCell(View divider) {
		return new BackgroundHolder(divider);
	}

	public static class BackgroundHolder extends RowBackgroundBase {
		public BackgroundHolder(View view) {
			super(view);
		}

		@Override
		public View createRowView(CymeRexRow row, CymeRexRowType dataType) {
			View backgroundView = null;
			switch (dataType) {
				case CASH:
				case POSITION:
					backgroundView = (View) rowView.getParent();
					setRowBackground(row, backgroundView);
					break;
				case CASH_HEADER_ROW:
					break;
				default:
					break;
			}
			return backgroundView;
		}

		public final void setRowBackground(CymeRexRow row, View backgroundView) {
			final CymeRexRow.PositionData data = row.getData();
			final CymeRexRow.GroupRow parent = data.getParent();
			// isLast starts as the expanded flag. An unexpanded row gets the plain background, and
			// so does an expanded row with no parent. Under a SectionRow it gets the section
			// bottom. Under a SubsectionRow it gets the bottom only when that subsection is last.
			// Under any other parent it gets plain.
			boolean isLast = data.isExpanded();
			int backgroundResource;

			if (isLast) {
				if (parent == null) {
					backgroundResource = R.drawable.impact_partitioned_portfolio_row_bg;
					backgroundView.setBackgroundResource(backgroundResource);
					return;
				}
				if (parent instanceof CymeRexRow.SubsectionRow) {
					isLast = ((CymeRexRow.SubsectionRow)parent).isLast();
				} else if (parent instanceof CymeRexRow.SectionRow) {
					backgroundResource = R.drawable.impact_partitioned_portfolio_section_bottom;
					backgroundView.setBackgroundResource(backgroundResource);
					return;
				} else {
					backgroundResource = R.drawable.impact_partitioned_portfolio_row_bg;
					backgroundView.setBackgroundResource(backgroundResource);
					return;
				}
			}

			backgroundResource = (isLast) ? R.drawable.impact_partitioned_portfolio_section_bottom : R.drawable.impact_partitioned_portfolio_row_bg;

			backgroundView.setBackgroundResource(backgroundResource);
		}
	}
}
