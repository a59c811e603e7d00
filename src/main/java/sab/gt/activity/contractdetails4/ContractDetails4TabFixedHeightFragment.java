package sab.gt.activity.contractdetails4;

import sab.gt.app.R;

/**
 * Contract details tab fragment variation. Uses fixed 100% height for the content
 */
public final class ContractDetails4TabFixedHeightFragment extends ContractDetails4TabFragment {
	@Override
	public int getLayout() {
		// Same fragment behaviour with a match-parent layout; dividers are turned off below.
		return sab.gt.app.R.layout.contract_details_4_tab_match_parent;
	}

	@Override
	public boolean showDividers() {
		return false;
	}

	@Override
	public String loggerName() {
		return "ContractDetails4TabFixedHeightFragment";
	}
}
