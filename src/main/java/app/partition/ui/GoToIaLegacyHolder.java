/*
 * Mirrors GoToIaHolder with the check kept private. Binding a CymeRexRow runs the base binding,
 * then shows or hides the interest accrual panel, and the go-to button opens the investing screen
 * from the view's context.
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

public class GoToIaLegacyHolder extends BaseFixedColumnTableRowAdapter.RowHolder {
	public final View goToIaPanel;

	public GoToIaLegacyHolder(CymeRexAdapter adapter, View row, BaseFixedColumnTableRowAdapter.HeaderHolder headerHolder, BaseFixedColumnTableRowAdapter.CellsHolder cellsHolder) {
		adapter.super(row, headerHolder, cellsHolder);
		row.findViewById(R.id.go_to_ia).setOnClickListener(GoToIaLegacyHolder::openInterestAccrual);
		goToIaPanel = row.findViewById(R.id.go_to_ia_panel);
	}

	private static void openInterestAccrual(View view) {
		IAPortfolioUtils.openInvestActivity(view.getContext());
	}

	private boolean hasInterestAccrual(CymeRexRow.PositionData data) {
		// An expanded row under an open group passes at once. Under a closed subsection it still
		// passes if the enclosing section is open; every other case, including null data or
		// parent, hides the panel.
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

	@Override
	public void bind(ListItem listItem, int index) {
		// The list item is cast to CymeRexRow, so this holder must be bound only to such rows.
		bindIaPanel((CymeRexRow) listItem, index);
	}

	public void bindIaPanel(CymeRexRow row, int index) {
		super.bind(row, index);
		final boolean hasInterestAccrual = hasInterestAccrual(row.getData());
		UiHelper.setVisibleOrGone(goToIaPanel, hasInterestAccrual);
	}
}
