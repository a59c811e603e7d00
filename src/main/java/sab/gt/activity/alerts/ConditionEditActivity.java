/*
 * Edits an alert condition in a transparent, themed activity. onCreateGuarded first obtains or
 * builds the StreamSubscription, then inflates the layout, hands the logic to ConditionEditor and
 * fills the price and percent spinners. ConditionEditor reads the spinner values back through the
 * host getters. Back and discard finish with RESULT_CANCELED. Save finishes with RESULT_OK and the
 * editor's intent, or shows an error and stays open.
 */
package sab.gt.activity.alerts;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import app.client.SubscriptionManager;
import app.alerts.ConditionEditor;
import app.alerts.ConditionHost;
import app.alerts.PriceRuleController;
import app.compat.AndroidResources;
import app.subscription.StreamSubscription;

import control.Price;
import control.PriceRule;

import app.activity.base.BaseActivity;
import app.activity.base.DialogButtons;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.ui.TwsToolbar;
import app.shared.ui.editor.PercentSpinnerAdapter;
import app.shared.ui.editor.PriceSpinnerAdapter;
import app.shared.ui.editor.TwsSpinnerEditor;
import app.shared.util.BaseUIUtil;

public class ConditionEditActivity extends BaseActivity<StreamSubscription> implements ConditionHost, ConfigMenuProvider {

	/**
	 * Set by getSubscription. Most members use it without a null check, so getSubscription must
	 * run first, as onCreateGuarded does.
	 */
	private StreamSubscription 		m_subscription;
	private TwsSpinnerEditor<PriceSpinnerAdapter> m_priceEditor;
	private TwsSpinnerEditor<PercentSpinnerAdapter> m_percentEditor;
	private ConditionEditor m_logic;

	@Override public boolean	supportsTheming() 		{ return true; }
	@Override public boolean	isTransparent()			{ return true; }
	/**
	 * Config menu items exist only while allowFeedback is true.
	 */
	@Override public boolean configItemsPresent()		{ return allowFeedback(); }

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey() {
		return SubscriptionManager.conditionEditKey;
	}

	// menu

	@Override public int customTitleLayoutId() {
		return R.layout.window_title_default_back_3dot;
	}

	@Override
	public void setCaption(String caption) {
		TwsToolbar toolbar = getTwsToolbar();
		if( toolbar != null )
			toolbar.setTitleText(caption);
	}

	private void setupPriceRow() {
		m_priceEditor = (TwsSpinnerEditor<PriceSpinnerAdapter>)findViewById(R.id.priceEditor);

		// make price adapter and attach it to widgets
		if (m_subscription.isActive()) {
			processPriceRules();
		}
	}

	@Override
	public void processPriceRules() {
		// Reading the ratio once makes the default price and the adapter's values come from the
		// same ratio.
		double ratio = m_subscription.getRatio(); // snapshot current ratio

		Price defaultPrice = m_subscription.getSettings().createPrice( ratio );
		PriceSpinnerAdapter priceAdapter = new PriceSpinnerAdapter( this, m_subscription.getSettings(), m_subscription.transform(ratio));

		m_priceEditor.setAdapter(priceAdapter);
		// Selection is by text, so the default price's toString must match an adapter entry.
		m_priceEditor.setSelection(defaultPrice.toString());
	}

	private void setupPercentRow() {
		m_percentEditor = (TwsSpinnerEditor<PercentSpinnerAdapter>)findViewById(R.id.percentEditor);

		PercentSpinnerAdapter percentAdapter = new PercentSpinnerAdapter(this);
		m_percentEditor.setAdapter(percentAdapter);
		// The limit is selected as text; for example, a limit of 5 selects "5".
		m_percentEditor.setSelection(Integer.toString(m_subscription.getLimit()));
	}

	// back/save buttons

	// save status:
	// exiting activity returns RESULT_OK, everything else returns RESULT_CANCEL
	@Override
	public void onBackPressed() {
		// Unsaved changes open dialog 4 with the keyboard hidden; without changes, the activity
		// finishes with RESULT_CANCELED.
		if( m_logic.hasChanges() ) {
			BaseUIUtil.hideKeyboardFromBinder( getActivity(), getWindow().getDecorView().getWindowToken());
			showDialog( 4);
		}
		else
			discardAndFinish();
	}

	private void saveAndFinish() {
		if( m_logic.hasChanges() ) {
			Intent data = m_logic.buildResultIntent();
			// A null intent means the editor could not build a result, so the INVALID_PRICE error
			// is shown and the activity stays open.
			if( data != null ) {
				setResult(RESULT_OK, data);
				// Calling super skips the overridden unsaved-change check, so the activity
				// finishes without prompting again.
				super.onBackPressed(); // finish;
			}
			else {
				m_subscription.showError( AndroidResources.ss(R.string.INVALID_PRICE));
			}
		}
		else
			discardAndFinish();
	}

	@Override
	public void discardAndFinish() {
		setResult(RESULT_CANCELED);
		super.onBackPressed(); // Go back to the previous Activity
	}

	// getters/setters

	@Override
	public int getSelectedPercent() {
		Object object = m_percentEditor.getSelection();
		// A null or non-Integer selection yields 0.
		return object instanceof Integer ? ((Integer) object).intValue() : 0;
	}

	@Override
	public Price getSelectedPrice() {
		PriceRule rules = m_subscription.getSettings();
		Object selection = m_priceEditor.getSelection();
		// Returns null when there are no rules or the selection is not a Double.
		if (rules != null && selection instanceof Double) {
			return rules.toPriceOrNull(((Double)selection).doubleValue());
		} else {
			return null;
		}
	}

	// dialog handling

	@Override
	public void onActivityResultGuarded( int requestCode, int resultCode, Intent data) {
		// The editor handles the result before the base class does.
		m_logic.onResult( requestCode, resultCode, data);
		super.onActivityResultGuarded( requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog( int id, Bundle bundle) {
		// Id 4 is the save-changes dialog opened by onBackPressed. Save calls saveAndFinish and
		// Discard calls discardAndFinish.
		if( id == 4) {
			return BaseUIUtil.createDialogWithoutCount( this, AndroidResources.ss(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, this::saveAndFinish, this::discardAndFinish);
		}

		return super.onCreateDialog(id, bundle);
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle bundle) {
		// State can be saved before onCreateGuarded has created m_logic.
		if (m_logic != null) {
			m_logic.saveState(bundle);
		}
		super.onSaveInstanceStateGuarded(bundle);
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();
		// after a picked contract's result (Android hands it on between onStart and onResume)
		m_logic.updateFieldVisibility();
		m_logic.refreshDatePicker();
	}

	@Override
	public BaseSubscription getSubscription() {
		// A located subscription is reused and rebound with setMode(this). A new one with
		// conditionEditKey is built only when none is found.
		if (m_subscription == null) {
			m_subscription = locateSubscription();
		}
		if (m_subscription == null) {
			m_subscription = new StreamSubscription(createSubscriptionKey(), this);
		} else {
			m_subscription.setMode(this);
		}
		return m_subscription;
	}

	@Override
	public PriceRuleController getTheSubscription() {
		return m_subscription;
	}

	@Override
	public void onCreateGuarded(Bundle bundle) {

		// Must come before the editor and row setup, which read m_subscription.
		getSubscription();
		setContentView(R.layout.alert_condition_edit);

		m_logic = new ConditionEditor(this);
		m_logic.initialize(bundle);

		TwsToolbar toolbar = getTwsToolbar();

		if (toolbar != null) {
			// The toolbar's back arrow also goes through the unsaved-change check.
			toolbar.getNavigationView().setOnClickListener(view -> onBackPressed());
		}

		// Wires the footer buttons to save and discard.
		new DialogButtons( contentView(), null, this::saveAndFinish, null, this::discardAndFinish);

		// Dismiss keyboard by tapping on the drop-down fields
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					BaseUIUtil.hideKeyboardFromBinder(getActivity(), v.getWindowToken());
				}
				// Returning false lets the spinner still handle the touch and open.
				return false;
			}
		};
		findViewById(R.id.spinner_method).setOnTouchListener(onTouchListener);
		findViewById(R.id.spinner_operator).setOnTouchListener(onTouchListener);
		findViewById(R.id.spinner_type).setOnTouchListener(onTouchListener);

		// Rows are filled after the editor is initialized.
		setupPriceRow();
		setupPercentRow();
	}
}
