/*
 * Debug screen that hosts one OrderConditionsDebugFragment from its companion factory; the
 * navigation menu button acts as a back press.
 */
package app.activity.orders.orderconditions;

import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;

public final class OrderConditionsDebugActivity extends BaseSingleFragmentActivity<OrderConditionsDebugFragment> {

    @Override public OrderConditionsDebugFragment createFragment() {
        return OrderConditionsDebugFragment.Companion.newInstance();
    }

    @Override public void onNavMenuClick(View v) {
        onBackPressed();
    }
}
