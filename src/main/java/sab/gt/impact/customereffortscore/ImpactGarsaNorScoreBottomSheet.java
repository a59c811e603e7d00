/*
 * Supplies the impact header layout to the shared customer effort score bottom sheet and inherits
 * everything else.
 */
package sab.gt.impact.customereffortscore;

import sab.gt.activity.customereffortscore.BaseGarsaNorScoreBottomSheet;
import sab.gt.app.R;

public final class ImpactGarsaNorScoreBottomSheet extends BaseGarsaNorScoreBottomSheet {

    @Override
    public int headerLayoutResource() {
        return R.layout.impact_ces_configuration_bottom_sheet_header;
    }
}
