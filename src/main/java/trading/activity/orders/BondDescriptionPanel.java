/*
 * Hosts the bond contract-description fragment inside the R.id.bond_description container of a
 * count-badge panel. The fragment is added only when the parent FragmentManager has none under its
 * tag, and the panel hides itself once its views are bound.
 */
package trading.activity.orders;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.activity.contractdetails.ContractDetailsState;
import sab.gt.activity.contractdetails4.ContractDetails4LightDescriptor;
import sab.gt.app.R;
import app.shared.ui.CountBadge;

//============================================================================
public class BondDescriptionPanel extends CountBadge
{
    // Implementation
    public BondDescriptionPanel(FragmentManager parentFm, ContractDetailsState contractDetailsState, View root,
                         int fragmentVisibility, int barVisibility,
                         String title, boolean showCount) {
        super(root, fragmentVisibility, barVisibility, title, showCount);

        ContractDetails4LightDescriptor desc = ContractDetails4LightDescriptor.BOND;

        // The tag lookup keeps a second copy from being added when the panel is built again while
        // the fragment manager still holds the earlier fragment, such as after it restores its
        // fragments.
        if (parentFm.findFragmentByTag("OrderEdit.bond_description_fragment") == null) {
            Fragment descriptionFragment = desc.createFragment(contractDetailsState);
            parentFm.beginTransaction().add(R.id.bond_description, descriptionFragment, "OrderEdit.bond_description_fragment").commit();
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // This runs after the base binding, so the panel starts out hidden.
        hide();
    }
}
