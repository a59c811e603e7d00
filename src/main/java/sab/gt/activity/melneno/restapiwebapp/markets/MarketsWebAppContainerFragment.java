/*
 * Container that creates the markets web fragment beneath the account selector, handing it the
 * container's own arguments.
 */
package sab.gt.activity.melneno.restapiwebapp.markets;

import sab.gt.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public final class MarketsWebAppContainerFragment extends ContainerForWebAppWithAccountSelector<MarketsWebAppFragment>
{
    @Override
    public MarketsWebAppFragment createChildWebAppFragment()
    {
        MarketsWebAppFragment eventsFrag = new MarketsWebAppFragment();
        // The same bundle is shared with the child, so both read identical parameters.
        eventsFrag.setArguments(getArguments());

        return eventsFrag;
    }
}
