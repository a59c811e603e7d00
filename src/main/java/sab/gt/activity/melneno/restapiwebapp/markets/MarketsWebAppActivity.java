/*
 * Markets screen with account selector support. It hosts a container fragment built from the
 * intent extras and allows layout-change handling.
 */
package sab.gt.activity.melneno.restapiwebapp.markets;

import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.app.R;

public final class MarketsWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<MarketsWebAppContainerFragment>
{
    @Override
    public MarketsWebAppContainerFragment createFragment()
    {
        MarketsWebAppContainerFragment frag = new MarketsWebAppContainerFragment();
        // The extras are forwarded so the container can pass them on to its child.
        frag.setArguments(getIntent().getExtras());

        return frag;
    }

    @Override
    public boolean allowOnLayoutChanged()
    {
        return true;
    }

    @Override
    public int customTitleLayoutId()
    {
        // Opened as a root screen it uses the plain title bar. Otherwise it uses the variant with
        // a back button.
        return openInRoot() ? R.layout.window_title_default : R.layout.window_title_default_back;
    }
}
