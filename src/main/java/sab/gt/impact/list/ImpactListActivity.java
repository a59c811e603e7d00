/*
 * Single-fragment activity for the impact list. It requests fullscreen before the base
 * onCreateGuarded runs, allows theming and wide screens, and hides the nav menu. It passes its
 * intent extras to a new ImpactListFragment as arguments.
 */
package sab.gt.impact.list;

import android.os.Bundle;

import app.activity.base.BaseSingleFragmentActivity;

public final class ImpactListActivity extends BaseSingleFragmentActivity<ImpactListFragment> {

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public ImpactListFragment createFragment() {
        ImpactListFragment fragment = new ImpactListFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
