/*
 * A score bottom sheet whose only change from its base class is the header layout it supplies.
 */
package sab.gt.activity.customereffortscore;

import sab.gt.app.R;

public final class GarsaNorScoreBottomSheet
	extends BaseGarsaNorScoreBottomSheet
{
	@Override
	public int headerLayoutResource()
	{
		return R.layout.ces_configuration_bottom_sheet_header;
	}
}
