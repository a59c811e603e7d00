/*
 * Gives DalbeDexFragment a themed screen with a back-arrow title bar labelled with the settings
 * string, and routes both the system back key and the toolbar's navigation button into the
 * fragment's saveAndExit.
 */
package sab.gt.activity.combo.dalbedex;

import android.os.Bundle;
import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;

import app.compat.AndroidResources;

/**
 * Hosts a single DalbeDexFragment whose arguments are the launching intent's extras, so
 * callers must pass the conidex and default section there.
 */
public class DalbeDexActivity extends BaseSingleFragmentActivity {

    public static final int REQUEST_CHAIN_SETTINGS = 666;

    @Override
    public DalbeDexFragment createFragment() {
        DalbeDexFragment fragment = new DalbeDexFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    /**
     * Does not call super, so back never falls through to default handling here; the fragment
     * found by fragment() must be a DalbeDexFragment or the cast throws.
     */
    @Override
    public void onBackPressed() {
        ((DalbeDexFragment) fragment()).saveAndExit();
    }


    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(AndroidResources.getString(R.string.SETTINGS));

        // Reuses onBackPressed so the arrow saves exactly as the back key does.
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });
    }

}
