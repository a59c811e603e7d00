package app.impact.options;

import android.os.Bundle;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;
import app.compat.AndroidResources;
import app.shared.ui.TwsToolbar;
import sab.gt.app.R;

/**
 * The Impact screen of expiring options (PlatformBridge2.optionExpirationClass): one
 * ImpactOptionExpirationListFragment, as the classic OptionExerciseListActivity holds its list.
 */
public class ImpactOptionExpirationActivity extends BaseSingleFragmentActivity<ImpactOptionExpirationListFragment>
        implements NavigationRootHost {

    @Override
    public ImpactOptionExpirationListFragment createFragment() {
        return new ImpactOptionExpirationListFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.setTitleText(AndroidResources.getString(R.string.OPTION_EXERCISE));
        }
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }
}
