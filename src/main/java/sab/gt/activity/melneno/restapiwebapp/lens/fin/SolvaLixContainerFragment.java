package sab.gt.activity.melneno.restapiwebapp.lens.fin;

import sab.gt.activity.melneno.restapiwebapp.lens.LensWebAppContainerWithAccountSelector;

/**
 * <p>
 * A container fragment for the Fin Lens web app.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public final class SolvaLixContainerFragment extends LensWebAppContainerWithAccountSelector<SolvaLixWebAppFragment> {

    @Override
    public SolvaLixWebAppFragment createChildWebAppFragment() {
        // Passes the container's arguments straight to the child so both read the same flags and
        // URL data.
        return SolvaLixWebAppFragment.getSolvaLixFragmentInstance(getArguments());
    }
}
