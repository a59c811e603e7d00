/*
 * Container fragment whose child web app fragment is a SolvaLixWebAppFragment, built by its
 * factory from this container's own arguments.
 */
package sab.gt.impact.solvalix;

import sab.gt.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppFragment;
import sab.gt.impact.lens.ImpactContainerForWebAppWithAccountSelector;

public class ImpactSolvaLixContainerFragment extends ImpactContainerForWebAppWithAccountSelector<SolvaLixWebAppFragment> {
    @Override
    public SolvaLixWebAppFragment createChildWebAppFragment() {
        return SolvaLixWebAppFragment.getSolvaLixFragmentInstance(getArguments());
    }
}
