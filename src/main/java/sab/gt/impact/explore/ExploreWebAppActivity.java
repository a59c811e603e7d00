/*
 * Hosts ExploreContainerFragment in an account-selector-aware web activity and hands it the intent
 * extras. Whether those extras mark the explore root page decides three things: the container
 * type, the toolbar height and whether the FYI button shows. An account listener is added on
 * resume and removed on pause. While it is registered, every account refresh reruns setupHeader,
 * which reapplies the fragment's title and toolbar behaviour, sets the navigation icon and hides
 * search.
 */
package sab.gt.impact.explore;

import account.AccountChangeListener;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import control.Control;

import app.activity.base.BaseActivity;
import sab.gt.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;

import app.compat.AndroidResources;

public final class ExploreWebAppActivity extends BaseLeafWebActivityAccountSelectorAware<ExploreContainerFragment> {

    /**
     * Rebuilds the header on every account refresh; it is registered only between onResumeGuarded
     * and onPause.
     */
    private final AccountChangeListener m_accountListener = new AccountChangeListener() {
        @Override
        public void onRefresh() {
            setupHeader();
        }
    };

    @Override
    public ExploreContainerFragment createFragment() {
        final ExploreContainerFragment fragment = new ExploreContainerFragment();
        // The intent extras are forwarded so the fragment reads the same page (root or not) and
        // screen name as the activity.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    /**
     * @return custom Title layout id
     */
    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_impact_dashboard;
    }

    public final AccountChangeListener getM_accountListener() {
        return m_accountListener;
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        // The container type is set before super.onCreateGuarded so the base creation already sees
        // IMPACT on pages other than the explore root.
        if (!ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras())) {
            setRootContainerType(BaseActivity.ContainerType.IMPACT);
        }
        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no header rebuild runs while paused; this pairs with
        // the add in onResumeGuarded.
        Control.getInstance().removeAccountListener(m_accountListener);
        super.onPause();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Added after super.onResumeGuarded, so refresh callbacks start only once resume setup has
        // run.
        Control.getInstance().addAccountListener(m_accountListener);
    }

    @Override
    public String screenNameForFeedback() {
        return ExploreContainerFragment.Companion.getScreenTitle(getIntent().getExtras());
    }

    @Override
    public void setupHeader() {
        // fragment() may be null, for example before the fragment exists; title and behaviour are
        // then left as they are, but toolbar setup below still runs.
        ExploreContainerFragment fragment = fragment();
        if (fragment != null) {
            setTitle(fragment.getTitle(), fragment.getTitleView());
            setBehaviors(fragment.toolbarBehavior(), true);
        }

        final TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            // Root pages get the root navigation icon; every other page gets a back arrow.
            twsToolbar.setNavigationType(isNavigationRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK);
            // Below the explore root page the toolbar height is forced to the standard action bar
            // height.
            if (!ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras())) {
                final ViewGroup.LayoutParams layoutParams = twsToolbar.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = AndroidResources.getDimensionPixels(R.dimen.abc_action_bar_default_height_material);
                }
            }
        }
        // Search is hidden on every call, including the calls made by account refreshes.
        setSearchVisibility(View.GONE);
    }

    @Override
    public boolean showHeaderFyiButton() {
        // The header FYI button appears only on the explore root page.
        return ExploreContainerFragment.Companion.isExploreRoot(getIntent().getExtras());
    }
}
