/*
 * Subscription for the combo margin section that, when attached to a contract details activity,
 * finds its section wrapper there and keeps it. It counts as ready only once that wrapper and a
 * known contract type are both set. On stop it clears the subscriber's listener before syncing
 * record quotes.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import app.contract2.SecType;
import app.shared.persistent.CdSectionWrapperId;

import utils.MessageUtils;

public class CdSectionSubscription extends SectionSubscription {

	public CdSectionSubscription(Activity act) {
		super(act, CdSectionWrapperId.COMBO_MARGIN.getSectionId());
	}

	@Override
	public void attachSection(ContractDetailsActivity2 act) {
		BaseCdSectionWrapper section = findSection(act);
		// A missing wrapper finishes the activity and logs the section id. setSection still runs
		// with null, so isSectionReady stays false.
		if (section == null) {
			act.finish();
			MessageUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
		}
		setSection(section);
	}

	@Override
	public void onActivityAttached(Activity aActivity) {
		attachSection((ContractDetailsActivity2) aActivity);
	}

	@Override
	public boolean isSectionReady() {
		return getSection() != null && !SecType.isNullOrUnknown(getContractType());
	}

	@Override
	public void onStopSync() {
		getSectionSubscriber().setListener(null);
		super.syncRecordQuotes(true);
	}
}
