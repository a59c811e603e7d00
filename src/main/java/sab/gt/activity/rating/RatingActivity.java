/*
 * Hosts RatingFragment in a single-fragment activity with the default back-title layout, and makes
 * the toolbar's navigation view behave like the back key.
 */
package sab.gt.activity.rating;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.activity.base.BaseSingleFragmentActivity;
import app.activity.base.ActivityHost;
import sab.gt.app.R;

public class RatingActivity extends BaseSingleFragmentActivity {

    @Override
    public ActivityHost createFragment() {
        return new RatingFragment();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Navigation taps go through onBackPressed, so they follow the same path as the system
        // back key.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
