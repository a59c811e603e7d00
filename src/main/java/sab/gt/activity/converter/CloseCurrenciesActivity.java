/*
 * Creates CloseCurrenciesFragment with the launch extras as its arguments, so the order origin
 * given to startActivity reaches the fragment. The screen uses a coordinator-layout root and its
 * own title layout.
 */
package sab.gt.activity.converter;

import android.content.Intent;
import android.os.Bundle;

import app.activity.base.BaseActivity;
import app.activity.base.CollapseController;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.util.RequestCodes;
import sab.gt.app.R;

public class CloseCurrenciesActivity extends BaseCloseCurrenciesActivity<CloseCurrenciesFragment> {
	
	@Override
	public CloseCurrenciesFragment createFragment() {
		CloseCurrenciesFragment result = new CloseCurrenciesFragment();
		result.setArguments( getIntent().getExtras());
		return result;
	}
	
	@Override
	public int customTitleLayoutId() { return R.layout.window_title_close_currencies; }

	public static void startActivity(BaseActivity ui, String orderOrigin) {
		if (CollapseController.isActivityOfClass(ui,CloseCurrenciesActivity.class))
			// catch dup. clicks
			return; 
		
		// Started with REQUEST_CODE so that the result set by notifyOrderSubmit goes back to ui.
		Intent intent = new Intent(ui, CloseCurrenciesActivity.class);
		intent.putExtra("sab.gt.act.contractdetails.orderOrigin", orderOrigin);
		RoRwSwitchLogic.startActivityWithCode(ui, intent, RequestCodes.REQUEST_CODE);
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		// The container type is set ahead of super.onCreateGuarded so that the base class sees it
		// during creation.
		setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
		super.onCreateGuarded(savedInstanceState);
	}
	
	@Override
	public boolean isTransparent() { return false; }
	
}
