/*
 * Bond features section that shows each feature field as a boolean row. The title gains a "none"
 * label beside the section indicator. On every record change the section checks whether any
 * feature is true: it swaps the label and indicator, enables itself only when one is, and only
 * then fills the rows. Unlike the bond data sections, it asks for the feature fields whether or
 * not it is expanded.
 */
package app.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import control.Record;

import java.util.List;

import app.activity.contractdetails.BondDataField;
import sab.gt.app.R;

import app.shared.util.BaseUIUtil;

import app.flags.IntFlags;

import app.compat.AndroidResources;

import app.contract2.ContractDescription2;

public class BondFeaturesSection extends BaseCdSectionWrapper {
    public View noneLabel;
    public View indicator;
    public List features;
    public BondDataWrapper wrapper;

    public BondFeaturesSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 descriptor) {
        super("bond_features", parent, host, descriptor
                , R.layout.contract_details_section_bond_features, AndroidResources.getString(R.string.BOND_FEATURES));
    }

    @Override
    public void onRecordChanged(Record record) {
        // For example, with no feature true the none label shows, the indicator hides, the section
        // is disabled and the rows keep their old values.
        boolean curExist = wrapper.hasTrueValue(record);
        BaseUIUtil.setVisibleOrGone(noneLabel, !curExist);
        BaseUIUtil.setVisibleOrGone(indicator, curExist);
        setEnabled(curExist);
        if (curExist && wrapper != null) {
            wrapper.updateAll(record);
        }
    }

    @Override
    public IntFlags getRecordState() {
        return BondDataField.createFlagsList(features);
    }

    @Override
    public void bindContent(Object optional) {
        features = BondDataField.FEATURES;
    }

    /**
     * Inflates the none label into the title's extra container. onRecordChanged relies on both
     * noneLabel and indicator, which are set here.
     */
    @Override
    public View setTitle(String title) {
        View view = super.setTitle(title);
        ViewGroup container = view.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_bonds_features_none, container);
        noneLabel = container.findViewById(R.id.none_label);
        indicator = view.findViewById(R.id.sectionIndicator);
        return view;
    }

    @Override
    public void onContentInflated() {
        wrapper = new BondDataWrapper(getHost().activity()
                , getRootView(), features, BondDataWrapper.DataType.BOOLEAN_TYPE);
    }
}
