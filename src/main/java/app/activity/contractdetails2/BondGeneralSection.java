/*
 * General bond section with id "bond_general" and the BOND_GENERAL caption; show-more switches
 * between BondDataField's fixed GENERAL_REDUCED and GENERAL_EXTENDED lists.
 */
package app.activity.contractdetails2;

import android.view.ViewGroup;

import java.util.List;

import app.activity.contractdetails.BondDataField;
import sab.gt.app.R;

import app.compat.AndroidResources;

import app.contract2.ContractDescription2;

public class BondGeneralSection extends BondDataSectionWrapper {
    public BondGeneralSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 descriptor) {
        super("bond_general", parent, host, descriptor, AndroidResources.getString(R.string.BOND_GENERAL));
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.GENERAL_EXTENDED;
    }

    @Override
    public List getReducedFields() {
        return BondDataField.GENERAL_REDUCED;
    }
}
