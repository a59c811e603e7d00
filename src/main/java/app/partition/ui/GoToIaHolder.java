/*
 * Table row holder that shows a panel with a button leading to the interest accrual screen.
 * Binding applies the base row binding first, then shows the panel only when hasInterestAccrual
 * passes. A tap on the button opens the screen from the tapped view's context.
 */
package app.partition.ui;

import android.view.View;

import app.ia.IAPortfolioUtils;
import app.partitioned.CymeRexRow;
import app.root.UiHelper;
import sab.gt.activity.partitions.CymeRexAdapter;
import sab.gt.app.R;
import app.shared.ui.table.BaseFixedColumnTableRowAdapter;
import app.tablemodel.ListItem;

public class GoToIaHolder extends BaseFixedColumnTableRowAdapter.RowHolder {

	public final View goToIaPanel;

	public GoToIaHolder(CymeRexAdapter adapter, View row, BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder, BaseFixedColumnTableRowAdapter.CellsHolder cellsHolder) {
		// RowHolder is an inner class of the base adapter, so the adapter is given explicitly as
		// the enclosing instance.
		adapter.super(row, headerHolder, cellsHolder);
		row.findViewById(R.id.go_to_ia).setOnClickListener(GoToIaHolder::openInterestAccrual);
		goToIaPanel = row.findViewById(R.id.go_to_ia_panel);
	}

	private static void openInterestAccrual(View view) {
		IAPortfolioUtils.openInvestActivity(view.getContext());
	}

	@Override
	public void bind(ListItem listItem, int index) {
		bindIaPanel((CymeRexRow) listItem, index);
	}

	public void bindIaPanel(CymeRexRow row, int index) {
		super.bind(row, index);
		final boolean hasInterestAccrual = hasInterestAccrual(row.getData());
		UiHelper.setVisibleOrGone(goToIaPanel, hasInterestAccrual);
	}

	public final boolean hasInterestAccrual(CymeRexRow.PositionData data) {
		// True only for an expanded position whose parent group is open, or whose parent is a
		// subsection inside an open section. Null data, a collapsed position or a missing parent
		// give false.
		if (data != null && data.isExpanded()) {
			final CymeRexRow.GroupRow parent = data.getParent();
			if (parent != null) {
				if (parent.isOpen()) {
					return true;
				}
				if (parent instanceof CymeRexRow.SubsectionRow) {
					CymeRexRow.GroupRow section = ((CymeRexRow.SubsectionRow)parent).getSection();
					if (section != null && section.isOpen()) {
						return true;
					}
				}
			}
		}

		return false;
	}
}
