/*
 * Hosts a single close-currencies fragment with theming on, and treats a click on the navigation
 * menu as a back press.
 */
package sab.gt.activity.converter;

import android.content.Intent;
import android.view.View;

import app.activity.base.BaseSingleFragmentActivity;

public abstract class BaseCloseCurrenciesActivity<T extends BaseCloseCurrenciesFragment> extends BaseSingleFragmentActivity<T> {

	@Override
	public boolean supportsTheming() { return true; }

	@Override
	public void notifyOrderSubmit(String filename) {
		Intent intent = new Intent();
		intent.putExtra("order_submit_extra", filename);
		// The caller gets the filename under "order_submit_extra" with RESULT_OK, and then this
		// screen closes.
		setResult(RESULT_OK, intent);
		finish();
	}	

	@Override // nav menu click acts as back button
	public void onNavMenuClick(View source) {
		super.onBackPressed();
	}
}
