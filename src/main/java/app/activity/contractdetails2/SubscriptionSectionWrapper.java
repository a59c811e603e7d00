/*
 * Section subscription tied to the market data section id. It finds its section wrapper when
 * attached to a ContractDetailsActivity2, and counts as ready only once that section and a known
 * contract type are set.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import app.contract2.SecType;
import app.shared.persistent.CdSectionWrapperId;
import utils.MessageUtils;

public class SubscriptionSectionWrapper extends SectionSubscription {
	public SubscriptionSectionWrapper(Activity activity) {
		super(activity, CdSectionWrapperId.MKT_DATA.getSectionId());
	}

	@Override
	public void attachSection(ContractDetailsActivity2 activity) {
		// With no matching wrapper, the activity is finished and the error logged before
		// setSection runs.
		BaseCdSectionWrapper wrapper = findSection(activity);		
		if (wrapper == null) {
			activity.finish();
			MessageUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
		}
		setSection(wrapper);
	}

	@Override
	public void onActivityAttached(Activity activity) { 
		// The cast requires the attached activity to be a ContractDetailsActivity2.
		attachSection((ContractDetailsActivity2) activity);
	}

	@Override
	public boolean isSectionReady() {
		return getSection() != null && !SecType.isNullOrUnknown(getContractType());

	}

	/**
	 * Unregisters the section from the subscriber,
	 * then syncs the record subscription with subscribing turned off.
	 */
	@Override
	public void onStopSync() {
		getSectionSubscriber().setListener(null);
		super.syncRecordQuotes(true);
	}
}
