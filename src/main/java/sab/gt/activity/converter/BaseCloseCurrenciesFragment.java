/*
 * Lists the cash balances that can be closed and keeps the user's selection in a
 * CloseCurrenciesSubscription. It switches between that list and an empty or loading message.
 * onCreateViewGuarded inflates the subclass layout, gets the subscription, builds the adapter,
 * lets the subclass add its own UI (which may supply the continue button), wires the selection
 * listener and then restores the stored selection. The subscription reports back through
 * m_callback, which posts work to the UI thread to update the loading state or reload the adapter.
 * Bottom sheets attached as child fragments are linked to the same subscription. Subclasses supply
 * the layout, the extra UI, account-change handling and the bottom sheet.
 */
package sab.gt.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.recyclerview.widget.RecyclerView;

import account.Account;

import app.converter.CloseCurrenciesAdapter;
import app.currency.CashBalance;
import l10n.L10n;
import app.activity.base.BaseFragment;
import app.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.ui.table.DividerItemDecoration2;
import utils.PrivacyModeSnackbar;

import java.util.List;

import org.json.JSONException;

import sab.gt.app.R;

/**
 * Base for the Close Currencies screen: shows the list of currencies that can be closed
 * and leaves the order part to sub-classes.
 */
public abstract class BaseCloseCurrenciesFragment<T extends BaseCloseCurrenciesActivity> extends BaseFragment<CloseCurrenciesSubscription> {
	
	private CloseCurrenciesAdapter	m_adapter;
	private TextView 				m_emptyView;	
	private Button					m_continueButton;
	private RecyclerView 			m_recyclerView;
	/**
	 * Tri-state flag that picks the empty-view text. Null (nothing reported and nothing restored)
	 * leaves it blank, true shows the no-non-base-currencies message, and false shows loading.
	 */
	private Boolean					m_dataArrived = null;	
	
	public CloseCurrenciesSubscription.DataCallback dataCallback() { return m_callback; }
	
	public CloseCurrenciesAdapter adapter() { return m_adapter; }
	
	/**
	 * Unchecked cast of getActivity(), which is null while the fragment is detached; the callbacks
	 * below test for that.
	 */
	public T activity() { return (T)getActivity(); }
	
	public void continueButton(Button button) { m_continueButton = button; }
	
	@Override
	public CloseCurrenciesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) { return new CloseCurrenciesSubscription(key); }

	@Override
	public final void onCreateGuarded(Bundle savedInstanceState) {
		// Registered in onCreate so that it is in place before any bottom sheet is attached as a
		// child of this fragment.
		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
		      @Override
			public void onAttachFragment(FragmentManager parentFragment, Fragment childFragment) {
		    	if ( childFragment instanceof BaseCloseCurrencyBottomSheetFragment) {
					// Falls back to locateSubscription when this fragment does not hold a
					// subscription yet; if neither finds one, the sheet is left unlinked.
					BaseSubscription subscription = getSubscription();
					if (subscription == null)
						subscription = locateSubscription();
					if (subscription != null)
						((BaseCloseCurrencyBottomSheetFragment) childFragment).attachAsDelegateToParent(subscription);
				}
		      }
		});	
		
	}
	
	@Override
	public final View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle args) {
		View	view = inflater.inflate(contentResId(), container, false);
		
		// Reads the flag that onSaveInstanceGuarded writes under the same key.
		if ( args!=null && args.containsKey("sab.gt.close.currencies.data.arrived"))
			m_dataArrived = args.getBoolean("sab.gt.close.currencies.data.arrived");
		
		// Ensures a subscription exists, because getSubscription() is dereferenced below without a
		// null check.
		getOrCreateSubscription();
		
		m_recyclerView				= (RecyclerView)view.findViewById(R.id.recycler);
		m_emptyView					= (TextView)view.findViewById(R.id.empty_text);

		m_adapter = new CloseCurrenciesAdapter(activity()); 
		m_recyclerView.setAdapter(m_adapter);
		m_recyclerView.addItemDecoration(new DividerItemDecoration2(getContext())); 
		m_recyclerView.setItemAnimator( null);

		m_adapter.setCurrencies(getSubscription().getCurrencies() );
		
		// Must run before the continue-button wiring: subclasses hand over their button here, and
		// the null checks below would otherwise skip it.
		initSpecialUi(view, args);
		
		if (m_continueButton != null)
			m_continueButton.setOnClickListener( (e)->openCloseCurrencyBottomSheet());
		refreshViewsVisibility();
		
		// On each selection change, only a non-empty supported selection enables the continue
		// button, and that selection is stored back in the subscription.
		m_adapter.setSelectionListener( (adapter, wasAdded, wasRemoved)-> {
			Activity cont = activity();
			if ( !isAdded() || cont==null)
				return; // late arrival after fragment dispose
			List<CashBalance> supported = m_adapter.getSupportedSelection();
			if (m_continueButton != null)
				m_continueButton.setEnabled(supported != null && !supported.isEmpty());
			getSubscription().updateSelectedCurrencies(supported);
			m_adapter.refreshHeader();
		});
		
		// Reapplies the selection kept in the subscription, then sets the button state directly
		// from it.
		m_adapter.setSelectedItems(getSubscription().getSelectedCurrencies());	
		List<CashBalance> supported = m_adapter.getSupportedSelection();
		if (m_continueButton != null)
			m_continueButton.setEnabled(supported != null && !supported.isEmpty());

		return view;
	}

	/**
	 * The subscription calls these methods, and they post the UI work through the activity's
	 * runOnUiThread; calls are dropped while no activity is attached.
	 */
	private final CloseCurrenciesSubscription.DataCallback m_callback = new CloseCurrenciesSubscription.DataCallback() {

		@Override
		public void setLoading(boolean isLoading) {
			Activity cont = activity();
			if (cont!=null)
				cont.runOnUiThread( ()->updateLoadingState(isLoading) );
		}

		@Override
		public void refresh() {
			Activity cont = activity();
			if (cont!=null) {
				cont.runOnUiThread( ()->refreshAdapter() );
			}
		}
		
		@Override
		public void onAccountSelected(Account newSelectedAccount) {
			callbackAccountChanged(newSelectedAccount);
		}
		
		private void updateLoadingState(boolean isLoading) {
			// Loading false means the data has arrived, which changes the empty text from loading
			// to the no-currencies message.
			m_dataArrived = !isLoading;
			refreshViewsVisibility();
		}
		
		// Reloads the currencies, reapplies the stored selection on top of them, and recomputes
		// the continue-button state.
		private void refreshAdapter() {
			CloseCurrenciesSubscription	subscription = getSubscription();
			m_adapter.setCurrencies( subscription.getCurrencies());
			m_adapter.setSelectedItems(subscription.getSelectedCurrencies());
			List<CashBalance> supported = m_adapter.getSupportedSelection();
			if (m_continueButton != null)
				m_continueButton.setEnabled(supported != null && !supported.isEmpty());
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is null if the view was never created.
		if (m_adapter!=null) 
		m_adapter.unsubscribe();
	}
	
	@Override
	public void onViewCreatedGuarded(View view, Bundle args) throws JSONException {
		super.onViewCreatedGuarded(view, args);
		new PrivacyModeSnackbar().showForFragment(this, view.findViewById( R.id.recycler));
	}

	public abstract int contentResId(); // Id layout file to use
	
	public abstract void initSpecialUi(View v, Bundle args); // subclass-specific ui part
	public abstract void callbackAccountChanged(Account newAccount); // called when the selected account changes

	/**
	 * Returns true at the first balance that is non-zero and not flagged; an empty list returns
	 * false. Example: a zero balance plus a flagged non-zero balance gives false.
	 */
	public boolean hasNonBaseCurrencies(List<CashBalance> currencies) {
		for (CashBalance b: currencies) {
			if (b.isNonZero() && !b.isFlagged())
				return true;
		}
		return false;
	}

	public abstract void openCloseCurrencyBottomSheet(); // open bottom sheet with order generation
	
	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		// Nothing is saved while the flag is still null, so after a restore the empty text stays
		// blank.
		if (m_dataArrived != null )
			outState.putBoolean("sab.gt.close.currencies.data.arrived", m_dataArrived);
	}
	
	public void refreshViewsVisibility() {
		// Does nothing until both views exist, because callbacks can arrive before or after the
		// view is built.
		if (m_emptyView!= null && m_recyclerView!=null) {
			if (hasNonBaseCurrencies(getOrCreateSubscription().getCurrencies())) {
				m_emptyView.setVisibility(View.GONE);
				m_recyclerView.setVisibility(View.VISIBLE );
			} else {
				m_emptyView.setVisibility(View.VISIBLE);
				m_recyclerView.setVisibility(View.GONE );
				m_emptyView.setText(
						m_dataArrived == null ? "" :
							L10n.getString(m_dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
			}
		}
	}
}
