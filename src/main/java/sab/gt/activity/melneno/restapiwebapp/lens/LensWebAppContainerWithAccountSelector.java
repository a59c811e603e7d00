/*
 * Lens container base that lets launch arguments decide whether the account chooser is shown.
 */
package sab.gt.activity.melneno.restapiwebapp.lens;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

/**
 * <p>
 * Base class for Lens container with account selector
 * <p>
 */
@SuppressWarnings("unused")
public abstract class LensWebAppContainerWithAccountSelector<ChildFragmentType extends RestWebAppFragment<?>> extends ContainerForWebAppWithAccountSelector<ChildFragmentType> {
    @Override
    public boolean accountChooserEnabled() {
        // The chooser is on unless the key is explicitly false. requireArguments throws when the
        // fragment has no arguments bundle.
        return requireArguments().getBoolean("sab.gt.account.chooser_enabled", true);
    }
}
