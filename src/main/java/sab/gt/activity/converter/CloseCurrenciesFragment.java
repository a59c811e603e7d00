/*
 * Adds order-time controls to the close-currencies list: one row for the manual order time and one
 * for the cancel time. They are shown only when there are currencies to close and the current
 * account supports manual cancel time. Their values survive recreation as saved-state strings and
 * follow account changes. When the continue button opens the order bottom sheet, they are passed
 * along with the comma-joined selected symbols and the order origin. The config menu gets a single
 * FAQ entry.
 */
package sab.gt.activity.converter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import account.Account;

import app.closeall.DateEntryField;
import control.Control;
import app.currency.CashBalance;
import l10n.L10n;
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.activity.orders.OrderEntryBase;
import app.shared.activity.orders.OrderModeSupport;
import app.shared.util.BaseUIUtil;
import app.shared.util.LinksUtils;
import text.CoreUtils;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;

import sab.gt.shared.activity.configmenu.PageConfigContext;
import sab.gt.app.R;

public class CloseCurrenciesFragment extends BaseCloseCurrenciesFragment<CloseCurrenciesActivity> implements OrderModeSupport,	ConfigMenuProvider {

	private DateEntryField 		m_orderCancelTimeControl;
	private DateEntryField 		m_orderTimeControl;
	private View 				m_manualOrderTimeView;
	private View 				m_manualOrderCancelTimeView;
	private View				m_bottomPanelShadow;

	@Override
	public int contentResId() { return R.layout.close_currencies;  }
	
	@Override
	public void initSpecialUi(View view, Bundle savedInstanceState) {
		// Hands the button to the base class, which attaches the click handler and keeps the
		// button enabled only while the selection is non-empty.
		continueButton( (Button)view.findViewById(R.id.converter_btn) );
		m_bottomPanelShadow	= view.findViewById(R.id.bottom_panel_shadow);	
		ConverterFragment.setCommissionCostsText( (TextView)view.findViewById(R.id.commission_costs),
				m_bottomPanelShadow, BaseUIUtil.getViewThemeColor( view, R.attr.colorAccent),
					L10n.getString(R.string.CREATE_ORDERS_TO_ESTIMATE));
		setupManualOrderTimeRow(view, savedInstanceState);
		setupManualOrderCancelTimeRow(view, savedInstanceState);
		initAccountChooser(view, false); 
	}
	
	@Override
	public void callbackAccountChanged(Account newAccount) {
		// Ignored until both controls exist; otherwise each control applies the new account.
		if (m_orderTimeControl != null && m_orderCancelTimeControl!=null) {
			m_orderTimeControl.applyAllocation(newAccount);
			m_orderCancelTimeControl.applyAllocation(newAccount);
		}
	}
		
	
	@Override
	public List<PageConfigContext> configItemsList() {
		List<PageConfigContext> results = new ArrayList<>();
		
		results.add( new PageConfigContext(R.string.FAQ, PageConfigContext.PageConfigType.ACTION, 
				()-> LinksUtils.openFaqPage("all_close_nominal_fx", L10n.getString(R.string.CLOSE_CURRENCIES_FAQ_HEADER), false), 
				null, "FAQ", R.drawable.ic_help));
		
		return results;
	}
	
	
	private void setupManualOrderTimeRow(View view, Bundle savedInstanceState) { 
		m_manualOrderTimeView = view.findViewById(R.id.cap_order_time);
		// fill manual order time row with standard data
		TextView labelView = m_manualOrderTimeView.findViewById( R.id.cap_row_label);
		labelView.setText( R.string.MANUAL_ORDER_TIME);
		
		// A non-empty saved text wins; otherwise the time defaults from the current account.
		String dateText = null;
		if (savedInstanceState!=null)
			dateText = savedInstanceState.getString("sab.gt.close.currencies.order.time.extra");
		
		// Built anew on each view creation; onDestroy releases it.
		m_orderTimeControl = new DateEntryField(this, activity(), m_manualOrderTimeView, OrderEntryBase.ValueChangeListener.NONE);

		if (CoreUtils.isNotEmpty(dateText))
			m_orderTimeControl.setDateAndRefresh(dateText);
		else
			m_orderTimeControl.setDateFromAccount(Control.instance().currentAccount() );
	}
	
	private void setupManualOrderCancelTimeRow(View view, Bundle savedInstanceState) { 
		m_manualOrderCancelTimeView = view.findViewById( R.id.cap_order_cancel_time);
		// fill manual order cancel time row with standard data
		TextView labelView = m_manualOrderCancelTimeView.findViewById( R.id.cap_row_label);
		labelView.setText( R.string.MANUAL_CANCEL_TIME);
		
		// Only the cancel-time row shows the info icon, which opens a hint dialog.
		View infoIcon = m_manualOrderCancelTimeView.findViewById( R.id.cap_item_info);
		infoIcon.setVisibility(View.VISIBLE);
		infoIcon.setOnClickListener( (e)-> BaseUIUtil.createHintDialog(activity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show());
		
		String dateText = null;
		if (savedInstanceState!=null)
			dateText = savedInstanceState.getString("sab.gt.close.currencies.order.cancel.time.extra");
		
		m_orderCancelTimeControl = new DateEntryField(this, activity(), m_manualOrderCancelTimeView, OrderEntryBase.ValueChangeListener.NONE);

		if (CoreUtils.isNotEmpty(dateText))
			m_orderCancelTimeControl.setDateAndRefresh(dateText);
		else
			m_orderCancelTimeControl.setDateFromAccount(Control.instance().currentAccount());
	}
	
	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		// Saved only when both controls exist, under the same keys that the setup methods read
		// back.
		if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
			outState.putString("sab.gt.close.currencies.order.time.extra", m_orderTimeControl.getSavedStateText());
			outState.putString("sab.gt.close.currencies.order.cancel.time.extra", m_orderCancelTimeControl.getSavedStateText());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_orderTimeControl != null)
			m_orderTimeControl.release();
		if (m_orderCancelTimeControl != null)
			m_orderCancelTimeControl.release();
	}

	@Override
	public boolean isNewOrder() { return true; } // Always, by definition, new order path

	/**
	 * Checked against the current account on each call, so visibility follows account changes when
	 * refreshViewsVisibility runs.
	 */
	@Override
	public boolean isManualOrderTimeSupported() { return Account.isManualCancelTime(Control.instance().currentAccount()); }

	@Override
	public void openCloseCurrencyBottomSheet() {
		// Symbols are joined with a comma after each one; for example, a selection of USD and EUR
		// gives "USD,EUR,".
		StringBuilder	builder = new StringBuilder();
		List<CashBalance> selected = getSubscription().getSelectedCurrencies();
		
		// An empty selection only logs an error, because the continue button is normally disabled
		// in that state.
		if (MessageUtils.isEmptyCollection(selected)) {
			MessageUtils.logError("Trying to open Close Currency bottom sheet w/o selection...");
		} else {
			for ( CashBalance balance: selected) {
				builder.append(balance.getSymbol());
				builder.append(",");
			}
			// The order origin comes from the arguments, which CloseCurrenciesActivity fills from
			// its launch extras.
			BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(CloseCurrenciesFragment.this.activity(), getChildFragmentManager(), builder.toString(),
					getArguments().getString("sab.gt.act.contractdetails.orderOrigin"), m_orderTimeControl.getTimeMillis(), m_orderCancelTimeControl.getTimeMillis());			
		}	
	}
	
	@Override
	public void refreshViewsVisibility() {
		// The base class first toggles the list and empty views; this method then handles the
		// order-time rows.
		super.refreshViewsVisibility();
		
		if (m_manualOrderTimeView != null && m_manualOrderCancelTimeView != null) {
			if (hasNonBaseCurrencies(getSubscription().getCurrencies())) {
				BaseUIUtil.setVisibleOrGone( m_manualOrderTimeView, isManualOrderTimeSupported() );
				BaseUIUtil.setVisibleOrGone( m_manualOrderCancelTimeView, isManualOrderTimeSupported() );
				// The shadow is only ever made visible here and is not hidden on the other
				// branches.
				if ( isManualOrderTimeSupported())
						m_bottomPanelShadow.setVisibility(View.VISIBLE);
			} else {
				m_manualOrderTimeView.setVisibility(View.GONE);
				m_manualOrderCancelTimeView.setVisibility(View.GONE);
			}
		}
	}
}
