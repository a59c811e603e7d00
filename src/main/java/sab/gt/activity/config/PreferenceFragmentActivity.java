/*
 * Base activity for hosting a single preference fragment, choosing between root navigation and
 * back navigation from openInRoot.
 */
package sab.gt.activity.config;

import android.os.Bundle;
import android.view.View;

import app.activity.base.ActivityHost;
import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.NavigationRootHost;
import app.shared.ui.TwsToolbar;

public abstract class PreferenceFragmentActivity<U extends ActivityHost> extends BaseSingleFragmentActivity<U> implements NavigationRootHost {
    /**
     * Determines if this preference activity is navigation root.
     *
     * @return {@code True} if activity is root.
     */
    @Override
    public boolean isNavigationRoot() {
      return openInRoot();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
      super.onCreateGuarded(savedInstanceState);

      // Root screens get the root navigation icon; others get a back arrow.
      getTwsToolbar().setNavigationType(isNavigationRoot() ? TwsToolbar.rootNavigationType() :  TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public void onNavMenuClick(View arrowOrMenuImageView) {
      // A root activity keeps the default navigation menu behavior; otherwise the navigation icon
      // acts as Back.
      if (openInRoot())
        super.onNavMenuClick(arrowOrMenuImageView);
      else super.onBackPressed();
    }

    @Override public boolean supportsTheming() {
      return true;
    }
}
