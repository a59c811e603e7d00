/*
 * Concrete startup activity that supplies StartupFragment as the hosted fragment and shows the
 * load-screen background.
 */
package sab.gt.activity.image;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import sab.gt.app.R;

public class StartupActivity extends BaseStartupActivity {
    @Override
    public Fragment createFragment() {
        return new StartupFragment();
    }
    
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Base setup runs first, so the background set next replaces whatever that setup leaves.
        super.onCreateGuarded(savedInstanceState);
        // Replace the window background with the load screen
        setWindowBackground(R.drawable.loadscreen);
    }
}
