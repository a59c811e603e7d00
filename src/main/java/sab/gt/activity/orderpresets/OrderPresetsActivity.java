/*
 * An activity screen that does no setup work on creation and opts out of showing the navigation
 * menu.
 */
package sab.gt.activity.orderpresets;

import android.os.Bundle;

import app.activity.base.BaseActivity;

public class OrderPresetsActivity extends BaseActivity {

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }
}
