/*
 * Bond description section with id "bond_description" and the BOND_DESCRIPTION caption. Its
 * reduced and extended field lists come from BondDataField's description list builders, each
 * called with null, and the show-more button switches between them.
 */
package app.activity.contractdetails2;

import android.view.ViewGroup;

import java.util.List;

import app.activity.contractdetails.BondDataField;
import sab.gt.app.R;

import app.compat.AndroidResources;

import app.contract2.ContractDescription2;

public class BondDescriptionSection extends BondDataSectionWrapper {
    public BondDescriptionSection(ViewGroup parent, ContractDetailsHost host, ContractDescription2 descriptor) {
        super("bond_description", parent, host, descriptor, AndroidResources.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    public List getExtendedFields() {
        return BondDataField.descriptionSectionExtendedList(null);
    }

    @Override
    public List getReducedFields() {
        return BondDataField.descriptionSectionReducedList(null);
    }
}
