/*
 * Container whose child web-app fragment is an ImpactListWebAppFragment, given this container's
 * own arguments bundle so both read the same values.
 */
package sab.gt.impact.list;

import webapp.lens.ImpLensSubscription;

import sab.gt.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import sab.gt.impact.lens.imp.ImpactImpLensContainerFragment;

public final class ImpactListWebAppContainerFragment extends ImpactImpLensContainerFragment {

    @Override
    public ImpLensWebAppFragment<ImpLensSubscription> createChildWebAppFragment() {
        ImpactListWebAppFragment fragment = new ImpactListWebAppFragment();
        fragment.setArguments(getArguments());
        return fragment;
    }
}
