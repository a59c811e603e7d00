/*
 * Hosts the FX converter fragment and owns the dialogs the converter flow shows by numeric id:
 * disclaimer, terms, transmit confirmation, error and warning. The start intent carries the chosen
 * currency and clears any screens above an existing converter. Accepting the terms passes the
 * current display mode to the fragment's transmitOrder. Accepting the confirmation sets the manual
 * order time on the subscription, transmits, and refreshes the preview button. The title's reset
 * button calls the fragment's reset.
 */
package sab.gt.activity.converter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.alerts.DialogFactory;
import app.activity.base.BaseActivity;
import app.activity.base.BaseSingleFragmentActivity;
import app.shared.activity.base.RoRwSwitchLogic;
import app.shared.persistent.AppConfig;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import sab.gt.app.R;

/**
* FX converter screen hosting the {@link ConverterFragment}.
*/
public class ConverterActivity extends BaseSingleFragmentActivity<ConverterFragment> {
				
	public static Intent getStartIntent(Context context, String concreteCurrency) {
		Intent intent = new Intent(context, ConverterActivity.class);
		
		intent.putExtra("sab.gt.converter.fx_currency", concreteCurrency);
		// With CLEAR_TOP and SINGLE_TOP together, a running converter is brought to the top and
		// receives the new intent instead of a second instance being created.
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public static void startActivity(BaseActivity ui, String concreteCurrency) {
		RoRwSwitchLogic.startActivityWithCode(ui, getStartIntent(ui, concreteCurrency), RequestCodes.REQUEST_CODE);
	}
	
	@Override
	public int customTitleLayoutId() { return R.layout.window_title_converter; }

	@Override
	public ConverterFragment createFragment() {
		ConverterFragment result = new ConverterFragment();
		result.setArguments(getIntent().getExtras());
		return result;
	}
	
	@Override
	public boolean supportsTheming() { return true; }

	private Runnable FRAGMENT_ORDER_TRANSMITER = ()-> fragment().transmitOrder(AppConfig.instance.getBasicDisplayMode());
	/**
	 * Run when the confirm dialog (id 11) is accepted; sends the order with the manual order time,
	 * as the fragment's transmit without the confirmation does.
	 */
	private Runnable ORDER_TRANSMITER = ()-> {
		ConverterFragment f = fragment();
		// If the fragment has no manual time control, a null manual order time is set.
		f.getSubscription().setManualOrderTime(ConverterFragment.getManualOrderTimeControl(f) == null ? null : ConverterFragment.getManualOrderTimeControl(f).getOrderTime());
		f.getSubscription().transmitOrder();
		ConverterFragment.refreshPreviewButton(f);
	};

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		
		// Ids not handled here return null from the switch and go to the superclass.
		switch (id) {
		case 91: {
			dlg = DialogFactory.createDisclaimerDialog(this, id);
			break;
		}
		case 94: {
			dlg = DialogFactory.createTermsDialog(this, FRAGMENT_ORDER_TRANSMITER, null, true, id);
			break;
		}
		case 11: {
			dlg = BaseUIUtil.createOkDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, null);
			// Cancelable, so dismissing the dialog transmits nothing.
			dlg.setCancelable(true);
			break;
		}
		case 16: {
			dlg = fragment().getSubscription().createErrorDialog(); 
			break;
		}
		case 13: {
			dlg = fragment().getSubscription().createWarningDialog(); 
			break;
		}
		}
		
		return dlg == null ? super.onCreateDialog(id, args) : dlg;
	}
		
	@Override
	public boolean isTransparent() { return false; }


	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
		super.onCreateGuarded(savedInstanceState);
		
		// fragment() is checked because the click can come while no fragment is attached.
		findViewById( R.id.reset).setOnClickListener((e)->{
			if (fragment()!=null)
				fragment().reset();
		});
	}

	@Override // nav menu click acts as back button
	public void onNavMenuClick(View source) {
		super.onBackPressed();
	}
	
}
