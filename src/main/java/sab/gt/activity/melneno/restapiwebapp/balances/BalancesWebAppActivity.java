/*
 * Leaf activity for the balances page: it builds the container fragment with the launching
 * intent's extras as arguments and supplies the balances title bar layout.
 */
package sab.gt.activity.melneno.restapiwebapp.balances;

import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.app.R;

public class BalancesWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<BalancesContainerFragment>{
    @Override
    public BalancesContainerFragment createFragment() {
        BalancesContainerFragment balancesContainerFragment = new BalancesContainerFragment();
        // The extras travel on: the container passes its arguments again to the web app fragment
        // it creates.
        balancesContainerFragment.setArguments(getIntent().getExtras());
        return balancesContainerFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_balances;
    }
}
