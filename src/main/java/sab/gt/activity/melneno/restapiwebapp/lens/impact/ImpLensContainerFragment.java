package sab.gt.activity.melneno.restapiwebapp.lens.impact;

import sab.gt.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

/**
 * <p>
 * A container fragment for the Impact Lens web app.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public final class ImpLensContainerFragment extends LensWebAppContainerWithAccountSelector<ImpLensWebAppFragment<?>> {

    @Override
    public ImpLensWebAppFragment<?> createChildWebAppFragment() {
        // The child receives the same arguments bundle as this container.
        return ImpLensWebAppFragment.getImpDashFragmentInstance(getArguments());
    }
}
