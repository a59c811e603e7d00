/*
 * Adjusts the read-only partition list for Impact: rows use an Impact layout, no divider
 * decoration is added, and clicks on convertible positions go to a conversion options sheet.
 */
package sab.gt.impact.portfolio.ia;

import control.Control;

import portfolio.Position;

import sab.gt.activity.partitions.ReadOnlyPartitionFragment;
import sab.gt.app.R;
import sab.gt.impact.converter.ImpactConversionOptionsBottomSheetDialog;

public class ImpactReadOnlyPartitionFragment extends ReadOnlyPartitionFragment {

    @Override
    public boolean addDividerItemDecoration() {
        return false;
    }

    @Override
    public void onPositionClickAction(Position position) {
        // While conversion is enabled, a convertible position opens the sheet. When conversion is
        // off, clicking a convertible position does nothing. Only non-convertible positions fall
        // back to the default action.
        if (Control.getInstance().getCacheManager().isConversionEnabled() && position.isConvertible()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.conversionInfo())
                    .show(getChildFragmentManager(), "");
        } else if (!position.isConvertible()) {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public int subsectionRowLayout() {
        return R.layout.impact_partition_portfolio_ia_partition_row;
    }
}
