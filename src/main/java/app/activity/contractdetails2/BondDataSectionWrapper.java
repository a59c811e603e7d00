/*
 * Base for bond sections that list bond fields as values, with a Show more / Show less button.
 * bindContent caches the subclass's reduced and extended field lists. onContentInflated builds the
 * BondDataWrapper on the reduced list and wires the button, and each press rebuilds the wrapper
 * through refresh. Record updates go to whichever wrapper is current. The fields asked of the
 * record depend on both the section's own expansion and the show-more flag in expanded2.
 */
package app.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import control.Record;

import java.util.List;

import app.activity.contractdetails.BondDataField;
import sab.gt.app.R;

import app.flags.IntFlags;

import app.contract2.ContractDescription2;

public abstract class BondDataSectionWrapper extends BaseCdSectionWrapper {
    public BondDataWrapper dataWrapper;
    /**
     * Show-more state, kept apart from the section's expanded state; true selects the extended
     * field list.
     */
    public boolean expanded2 = false;
    public List fieldsList;
    public List fieldsExtended;
    public TextView showMoreButton;

    public BondDataSectionWrapper(String sectionName, ViewGroup parent, ContractDetailsHost host
            , ContractDescription2 descriptor, String name) {
        super(sectionName, parent, host, descriptor, R.layout.contract_details_section_bond_data, name);
    }

    public abstract List getExtendedFields();

    public abstract List getReducedFields();

    @Override
    public void onRecordChanged(Record record) {
        if (dataWrapper != null) {
            dataWrapper.updateAll(record);
        }
    }

    /**
     * A collapsed section asks for no fields. An expanded one asks for the flags of the list in
     * use: the extended list when expanded2 is true, otherwise the reduced list.
     */
    @Override
    public IntFlags getRecordState() {
        return isExpanded() ? BondDataField.createFlagsList(expanded2 ? getExtendedFields() : getReducedFields())
                : new IntFlags();
    }

    @Override
    public void bindContent(Object optional) {
        fieldsList = getReducedFields();
        fieldsExtended = getExtendedFields();
    }

    @Override
    public void onSaveState(Bundle state) {
        expanded2 = state.getBoolean(getSectionId(), false);
        refresh(false);
    }

    @Override
    public void onRestoreState(Bundle state) {
        state.putBoolean(getSectionId(), expanded2);
    }

    @Override
    public void onContentInflated() {
        dataWrapper = new BondDataWrapper(getHost().activity()
                , getRootView(), fieldsList, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton = getRootView().findViewById(R.id.show_more_btn);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the show-more flag, then refreshes with reSubscribe true so the
                // subscription hears that the section changed.
                setExpanded(BondDataSectionWrapper.this, !isShowMoreExpanded(BondDataSectionWrapper.this));
                toggleAndRefresh(BondDataSectionWrapper.this, true);
            }
        });
    }

    public static boolean isShowMoreExpanded(BondDataSectionWrapper wrapper) {
        return wrapper.expanded2;
    }

    public static void setExpanded(BondDataSectionWrapper wrapper, boolean value) {
        wrapper.expanded2 = value;
    }

    public static void toggleAndRefresh(BondDataSectionWrapper wrapper, boolean refresh) {
        wrapper.refresh(refresh);
    }

    /**
     * Rebuilds the data wrapper on the list for the current show-more state and sets the button
     * text. When asked, it tells the subscription that the section changed, then fills the new
     * rows from the host's current record. showMoreButton must already be set by
     * onContentInflated.
     */
    public final void refresh(boolean reSubscribe) {
        dataWrapper = new BondDataWrapper(getHost().activity()
                , getRootView(), expanded2 ? fieldsExtended : fieldsList, BondDataWrapper.DataType.VALUE_TYPE);
        showMoreButton.setText(!expanded2 ? R.string.SHOW_MORE : R.string.SHOW_LESS);
        if (reSubscribe && getOrCreateSubscription() != null) {
            getOrCreateSubscription().onSectionChanged(this);
        }
        onRecordChanged(getHost().record());
    }
}
