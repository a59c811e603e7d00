/*
 * Links one contract details section, found by its id, to the record of its
 * ContractDetailsActivity2 through a RecordHolder. When the activity attaches, the section wrapper
 * is looked up and the holder is bound to it; when it detaches, the holder's listener and the
 * section reference are dropped. Record listening follows the lifecycle: resume subscribes the
 * holder, stop unsubscribes it, and a change to an expanded section subscribes again. A record
 * snapshot is requested only when subscribing or unsubscribing reports a change outside those
 * lifecycle calls.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import control.Control;
import control.Record;

import app.contract2.SecType;
import app.records.RecordHolder;
import app.shared.activity.base.BaseSubscription;
import utils.MessageUtils;

public class SectionSubscription extends BaseSubscription {

    public final String sectionId;
    public BaseCdSectionWrapper section;
    public RecordHolder sectionSubscriber = new RecordHolder();
    public Record record;

    public SectionSubscription(Activity activity, String sectionId) {
        super(activity);
        // The record is taken once here, and the activity must be a ContractDetailsActivity2 or
        // the cast throws.
        record = ((ContractDetailsActivity2) activity).record();
        this.sectionId = sectionId;
    }

    @Override
    public void onActivityDetached(Activity activity) {
        detachSection((ContractDetailsActivity2) activity);
    }

    public RecordHolder getSectionSubscriber() {
        return sectionSubscriber;
    }

    public void attachSection(ContractDetailsActivity2 activity) {
        BaseCdSectionWrapper section = findSection(activity);
        // A missing section finishes the activity and logs the id.
        if (section == null) {
            activity.finish();
            MessageUtils.logError("No section wrapper for section subscription, id=" + getSectionId());
        }
        this.section = section;
        sectionSubscriber.bind(section);
    }

    public BaseCdSectionWrapper findSection(ContractDetailsActivity2 activity) {
        return activity.getSection(getSectionId());
    }

    public final String getSectionId() {
        return sectionId;
    }

    public void onSectionChanged(BaseCdSectionWrapper sectionWrapper) {
        // Collapsed sections leave the binding and subscription unchanged. Expanded ones rebind
        // and subscribe, and a snapshot is allowed.
        if(sectionWrapper.isExpanded()) {
            sectionSubscriber.bind(sectionWrapper);
            syncRecordSubscription(false);
        }
    }

    public SecType contractType;

    public SecType getContractType() {
        return contractType;
    }

    public void setContractType(SecType contractType) {
        this.contractType = contractType;
    }

    public BaseCdSectionWrapper getSection() {
        return section;
    }

    public void setSection(BaseCdSectionWrapper section) {
        this.section = section;
    }

    @Override
    public void onActivityAttached(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }

    public void onReadyChanged(boolean isReady) {
    }

    /** True once a section wrapper is attached. */
    public boolean isSectionReady() {
        return section != null;
    }

    public void syncRecordSubscription(boolean inResume) {
        // A snapshot is requested only when subscribing changed something and this call is not
        // from the resume path.
        if (record.subscribeListener(sectionSubscriber, true) && !inResume) {
            Control.getInstance().sendRecordSnapshot(record);
        }
    }

    public void detachSection(ContractDetailsActivity2 activity2) {
        // Only the listener and section are dropped; the holder stays registered with the record
        // until syncRecordQuotes runs.
        sectionSubscriber.setListener(null);
        section = null;
    }

    public void syncRecordQuotes(boolean inStop) {
        // Mirror of syncRecordSubscription: a snapshot is sent only when unsubscribing changed
        // something and the call is not from the stop path.
        if (record.unsubscribeListener(sectionSubscriber, true) && !inStop) {
            Control.getInstance().sendRecordSnapshot(record);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getSectionId();
    }

    @Override
    public void onStopSync() {
        // The stop path unsubscribes and the resume path subscribes, each with its snapshot
        // suppressed.
        syncRecordQuotes(true);
    }

    @Override
    public void onResumeSync() {
        syncRecordSubscription(true);
    }
}
