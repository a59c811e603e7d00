/*
 * Keeps one selected record for the underlying section and relays its updates through a
 * RecordHolder to the section's record listener. Attaching the activity binds the holder and
 * pushes any selected record; detaching clears the holder's listener. The record is chosen once,
 * by conid. The sync hooks then subscribe or unsubscribe the holder, requesting a snapshot except
 * when closing or pausing.
 */
package app.activity.contractdetails2;

import android.app.Activity;

import control.Control;
import control.Record;

import app.records.RecordHolder;

import app.shared.persistent.CdSectionWrapperId;

import text.CoreUtils;

/**
 * control panel connected to underlying section
 */
public class ContractDetailsPanel extends SectionSubscription {
    public RecordHolder recordHolder = new RecordHolder();
    public Record selectedRecord;

    public ContractDetailsPanel(Activity host) {
        super(host, CdSectionWrapperId.UNDERLYING.getSectionId());
    }

    @Override
    public void attachSection(ContractDetailsActivity2 host) {
        super.attachSection(host);
        // The section registered under the underlying id must be an UnderlyingSection, or this
        // cast throws.
        UnderlyingSection section = (UnderlyingSection) getSection();
        recordHolder.bind(section.getRecordListener());
        if (selectedRecord != null) {
            recordHolder.setRecord(selectedRecord);
        }
    }

    @Override
    public void detachSection(ContractDetailsActivity2 host) {
        super.detachSection(host);
        recordHolder.setListener(null);
    }

    @Override
    public void syncRecordSubscription(boolean detachOnly) {
        super.syncRecordSubscription(detachOnly);
        saveSelection(detachOnly);
    }

    @Override
    public void syncRecordQuotes(boolean detachOnly) {
        super.syncRecordQuotes(detachOnly);
        releaseRecord(detachOnly);
    }

    @Override
    public void onSectionChanged(BaseCdSectionWrapper wrapper) {
        UnderlyingSection section = (UnderlyingSection) wrapper;
        // Rebinds only when the section is expanded and a record has already been chosen.
        if (selectedRecord != null && section.isExpanded()) {
            recordHolder.bind(section.getRecordListener());
            saveSelection(false);
        }
    }

    public void setRecordById(final String conids) {
        // An empty conid is ignored, and so is every call after a record has been selected.
        if (CoreUtils.isNotEmpty(conids) && selectedRecord == null) {
            selectedRecord = Control.getInstance().getRecordByConid(conids);
            saveSelection(false);
        }
    }

    /**
     * A snapshot is sent only when subscribeListener returns true and closing is false.
     */
    public final void saveSelection(boolean closing) {
        if (selectedRecord != null && selectedRecord.subscribeListener(recordHolder, true)
                && !closing) {
            Control.getInstance().sendRecordSnapshot(selectedRecord);
        }
    }


    public final void releaseRecord(boolean forPause) {
        if (selectedRecord != null) {
            selectedRecord.unsubscribeListener(recordHolder, true);
            if (!forPause) {
                Control.getInstance().sendRecordSnapshot(selectedRecord);
            }
        }

    }


    public Record getSelectedRecord() {
        return selectedRecord;
    }

    @Override
    public void onActivityDetached(Activity activity) {
        detachSection((ContractDetailsActivity2) activity);
    }

    @Override
    public void onActivityAttached(Activity activity) {
        attachSection((ContractDetailsActivity2) activity);
    }
}
