/*
 * Hosts a single FilterResultFragment under a back-style title bar, with the navigation menu
 * disabled and theming enabled.
 */
package app.trade.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import app.activity.base.ActivityHost;
import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;

public class FilterResultActivity extends BaseSingleFragmentActivity<ActivityHost>
{
    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_nofeedback_back;
    }

    @Override
    public boolean allowShowNavMenu()
    {
        return false;
    }

    @Override
    public ActivityHost createFragment()
    {
        return new FilterResultFragment();
    }

    @Override
    public void onCreateGuarded(Bundle i_savedInstanceState)
    {
        super.onCreateGuarded(i_savedInstanceState);

        // Registered after the base setup so that tapping the toolbar's navigation view behaves
        // exactly like the back button.
        getTwsToolbar().getNavigationView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                       onBackPressed();
                    }
                }
        );
    }

    @Override
    public boolean supportsTheming() { return true; }
}
