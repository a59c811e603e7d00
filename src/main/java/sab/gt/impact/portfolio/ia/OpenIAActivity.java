/*
 * Opens a web-app screen in a Gen2WebViewFragment built from the intent extras, with the Impact
 * portfolio title layout and no trade launchpad.
 */
package sab.gt.impact.portfolio.ia;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppActivity;
import sab.gt.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;
import sab.gt.app.R;

public class OpenIAActivity extends RestWebAppActivity<Gen2WebViewFragment> {

    @Override
    public Gen2WebViewFragment createFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_ia_portfolio;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle bundle) {
        super.onCreateGuarded(bundle);

        View twsToolbar = getTwsToolbar();
        // The close button is looked up only after super.onCreateGuarded has set up the toolbar.
        // If the toolbar or the button is missing, no close listener is attached.
        if (twsToolbar == null) return;

        ImageView iaCloseButton = twsToolbar.findViewById(R.id.ia_close_button);
        if (iaCloseButton != null) {
            iaCloseButton.setOnClickListener(v -> finishWebAppActivity());
        }
    }
}
