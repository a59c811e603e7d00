/*
 * Puts the balances web app inside the account-selector container, passing its own arguments to
 * the child unchanged and giving a fixed value for the account chooser allocations.
 */
package sab.gt.activity.melneno.restapiwebapp.balances;

import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public class BalancesContainerFragment extends ContainerForWebAppWithAccountSelector<BalancesWebAppFragment> {
    @Override
    public BalancesWebAppFragment createChildWebAppFragment() {
        // We just create a new instance with proxied arguments.
        return BalancesWebAppFragment.getInstance(getArguments());
    }

    @Override
    public long accountChooserAllocations() {
        return 4L;
    }
}
