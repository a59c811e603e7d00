/*
 * Hosts a CalteLorFragment under a symbol header with an exchange spinner. getStartActivityIntent
 * packs the extras, and createFragment passes all of them to the fragment. onCreateGuarded shows
 * the symbol and the first exchange, and fills the spinner only when there are at least two
 * exchanges. onResumeGuarded selects the subscription's exchange before it attaches the selection
 * listener; onDestroyGuarded detaches the listener and the adapter. A user's pick goes through
 * handleExchangeChanged to the fragment.
 */
package sab.gt.activity.caltelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import text.CoreUtils;

import java.util.List;

import app.activity.base.BaseSingleFragmentActivity;
import sab.gt.app.R;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import caltelor.CalteLorSubscription;
import caltelor.CalteLorUtils;

public class CalteLorActivity extends BaseSingleFragmentActivity<CalteLorFragment> {
	/**
	 * Null before onCreateGuarded and after onDestroyGuarded, so each use checks it first.
	 */
	private Spinner m_exchangeSpinner;

	@Override
	public CalteLorFragment createFragment() {
		CalteLorFragment fragment = new CalteLorFragment();
		// The fragment receives the whole extras bundle, which its subscription reads.
		fragment.setArguments(getIntent().getExtras());
		return fragment;
	}

	public static void handleExchangeChanged(CalteLorActivity view) {
		view.onExchangeChanged();
	}

	public static Intent getStartActivityIntent(Context context, String conidExchange, List<String> exchanges, String symbol,
			boolean openfromorder, int requestCounter) {
		Intent intent = new Intent();
		intent.putExtra("sab.gt.activity.conidExchange", conidExchange);
		// The list is stored as a String array, so exchanges must not be null.
		intent.putExtra("sab.gt.activity.exchangelist", exchanges.toArray(new String[0]));
		intent.putExtra("sab.gt.activity.symbol", symbol);
		intent.putExtra("sab.gt.selectcontract.target.activity", openfromorder);
		intent.putExtra("sab.gt.intent.counter", requestCounter);
		intent.setClass(context, CalteLorActivity.class);
		return intent;
	}

	/**
	 * Set up exchange spinner if there are > 1 exchange found else hide it
	 *
	 * @param anchor anchor view
	 * @param controller activity context
	 * @param exchanges list of exchanges for combo
	 */
	private void initExchangeSpinner(Spinner anchor, Context controller, List<String> exchanges) {
		if (anchor == null) {
			logger().err(".initExchangeSpinner Exchange spinner is not initialized!");
			return;
		}
		// Android does not save or restore this spinner's selection; onResumeGuarded sets it from
		// the subscription instead.
		anchor.setSaveEnabled(false);
		// With zero or one exchange there is nothing to choose, so the spinner is hidden and gets
		// no adapter.
		if (exchanges.size() < 2) {
			anchor.setVisibility(View.GONE); // combo is invisible
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(controller, R.layout.combo_exch_select_spinner_item, exchanges);
			adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
			anchor.setAdapter(adapter);
			anchor.setVisibility(View.VISIBLE);
		}
	}

	private void inlineSearch() {
		startActivity(CalteLorUtils.createIntent(this));
	}

	private void onExchangeChanged() {
		CalteLorFragment fragment = fragment();
		if (m_exchangeSpinner != null && fragment != null) {
			String newExchange = (String)m_exchangeSpinner.getSelectedItem();
			// Blank selections are ignored.
			if (CoreUtils.isNotBlank(newExchange)) {
				fragment.onExchangeChanged(newExchange);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always returns RESULT_CANCELED.
		setResult(android.app.Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreateGuarded(Bundle savedState) {
		super.onCreateGuarded(savedState);

		TwsToolbar toolbar = this.getTwsToolbar();
		if (toolbar != null) {
			// The toolbar navigation button cancels the same way back does.
			toolbar.getNavigationView().setOnClickListener(view -> {
				setResult(RESULT_CANCELED);
				finish();
			});
		}

		TextView symbol = (TextView) findViewById(R.id.symbol);
		TextView exchange = (TextView) findViewById(R.id.exchange);

		String symbolTxt = null;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			symbolTxt = b.getString("sab.gt.activity.symbol");
		}
		List<String> exchangeList = CalteLorUtils.getExchangeList(b);

		symbol.setText(symbolTxt);
		BaseUIUtil.setDescriptionByMode(symbol, symbolTxt, "SYMBOL");
		// An empty list leaves the exchange text unset.
		if (!exchangeList.isEmpty()) {
			String ex = exchangeList.get(0);
			exchange.setText(ex);
			BaseUIUtil.setDescriptionByMode(exchange, ex, "EXCHANGE");
		}

		m_exchangeSpinner = (Spinner) findViewById(R.id.exchange_spinner);

		initExchangeSpinner(m_exchangeSpinner, getContext(), exchangeList);

		BaseUIUtil.setDescriptionByMode(m_exchangeSpinner, null, "EXCHANGE_SPINNER");
	}

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_future_spread;
	}

	@Override
	public boolean supportsTheming() {
		return true;
	}

	@Override
	public void onDestroyGuarded() {
		if (m_exchangeSpinner != null) {
			m_exchangeSpinner.setOnItemSelectedListener(null);
			m_exchangeSpinner.setAdapter(null); // release local adapter
			m_exchangeSpinner = null;
		}
		super.onDestroyGuarded();
	}

	@Override
	public boolean configItemsPresent() {
		return allowFeedback();
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();

		if (m_exchangeSpinner != null) {
			// The selection is set before the listener exists. If a selection callback still
			// arrives, the fragment ignores an exchange equal to the current one.
			setSelectedExchangeInSpinner();
			m_exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					handleExchangeChanged(CalteLorActivity.this);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	private void setSelectedExchangeInSpinner() {
		CalteLorFragment fragment = this.fragment();
		if (fragment == null)
			return;

		CalteLorSubscription sub = fragment.getSubscription();
		if (sub == null)
			return;

		// Compared with equals below, so the subscription's exchange must not be null.
		String exchange = sub.getExchange();

		// select the subscription's exchange if it is in the spinner
		Spinner spinner = this.m_exchangeSpinner;
		// Linear scan; if nothing matches, the current selection stays.
		for (int i = 0; i < spinner.getCount(); i++) {
			Object target = spinner.getItemAtPosition(i);
			if (exchange.equals(target)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	@Override
	public boolean supportsWideScreen() {
		return true;
	}

	@Override
	public View.OnClickListener getSearchClickListener() {
		// Search opens the activity from CalteLorUtils.createIntent.
		return view -> inlineSearch();
	}
}
