/*
 * Lists the subscription's ContractItem entries in a RecyclerView through a PortfolioAdapter, with
 * a loading sign shown until items exist. onViewCreatedGuarded sets up the list, and calls setData
 * and restores the saved scroll state only when items are already loaded. A change of exchange
 * clears the selection and spreads, detaches the adapter, shows the loading sign and sets the new
 * exchange on the subscription. Choosing a contract builds a request and opens a bottom sheet. The
 * views and the adapter are released in onDestroyViewGuarded.
 */
package sab.gt.activity.caltelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.List;

import org.json.JSONException;

import app.activity.base.BaseFragment;
import sab.gt.app.R;
import app.shared.activity.base.BaseSubscription;

import caltelor.CalteLorSubscription;

import app.clicks.ContractItem;
import app.clicks.PortfolioAdapter;
import app.clicks.ClickState;

public class CalteLorFragment extends BaseFragment<CalteLorSubscription> implements PortfolioAdapter.PortfolioHost {

	/**
	 * Bundle key for the layout manager's saved scroll state.
	 */
	private static final String FRONTSTATE = "frontstate";
	private RecyclerView m_recyclerView;
	private PortfolioAdapter m_adapter;
	private LinearLayoutManager m_layoutManager;
	private View m_loadingSign;

	@Override
	public CalteLorSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			// The subscription is built from the fragment arguments, so it cannot be created
			// without them.
			throw new IllegalArgumentException("Can not create CalteLorSubscription");
		}
		return new CalteLorSubscription(createSubscriptionKey(), ContractArgs.Companion.fromBundle(bundle));
	}

	/**
	 * m_recyclerView is used without a null check, so call this only while the view exists.
	 */
	public void clearSelected() {
		if (m_adapter != null) {
			m_adapter.resetSelection();
			m_adapter.notifyDataSetChanged();
		}
		m_recyclerView.invalidate();

		CalteLorSubscription sub = getSubscription();
		if (sub != null) {
			sub.clearSpreads();
		}
	}

	@Override
	public ClickState getUIState() {
		CalteLorSubscription sub = getSubscription();
		if (sub != null) {
			return sub.getSpreadData();
		}
		// Without a subscription, a new empty ClickState is returned each time.
		return new ClickState();
	}

	/**
	 * PortfolioHost
	 *
	 * @param contract contract clicked
	 */
	@Override
	public void onContractChosen(ContractItem contract) {
		CalteLorSubscription sub = getSubscription();

		if (sub != null) {
			// The request is built from the contract name before the dialog reads it through
			// getRequest.
			sub.buildRequest((contract.getName()));
			CalteLorBottomSheetDialogFragment dialog = CalteLorBottomSheetDialogFragment.newInstance(contract, sub.getRequest());
			dialog.show(getChildFragmentManager(), "CalteLorBottomSheetDialogFragment");
		}
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.futures_spread_fragment, container, false);
	}

	@Override
	public void onDestroyViewGuarded() {
		super.onDestroyViewGuarded();
		m_adapter = null;
		m_loadingSign = null;
		m_layoutManager = null;

		if (m_recyclerView != null) {
			m_recyclerView.setAdapter(null); // release adapter
			m_recyclerView = null;
		}
	}

	public void onExchangeChanged(String newExchange) {
		// Picking the current exchange does nothing. The subscription must exist here.
		if (!newExchange.equals(getSubscription().getExchange())) {
			clearSelected();

			// The old rows are removed while loading; setData installs a new adapter once items
			// are present.
			m_recyclerView.setAdapter(null);

			m_loadingSign.setVisibility(View.VISIBLE);

			getSubscription().setExchange(newExchange);
		}
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		if (m_layoutManager != null) {
			// The scroll state is saved only while the list exists.
			outState.putParcelable(FRONTSTATE, m_layoutManager.onSaveInstanceState());
		}
		super.onSaveInstanceGuarded(outState);
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);

		m_loadingSign = view.findViewById(R.id.loadingSign);
		m_loadingSign.setVisibility(View.VISIBLE);

		m_recyclerView = (RecyclerView) view.findViewById(R.id.spreads_recycler_view);
		m_layoutManager = new LinearLayoutManager(requireContext());
		m_recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
		m_recyclerView.setLayoutManager(m_layoutManager);

		// supress blinking on item change
		RecyclerView.ItemAnimator itemAnimator = m_recyclerView.getItemAnimator();
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
		}

		// Null items mean nothing is loaded yet, so the loading sign stays visible.
		List<ContractItem> items = getOrCreateSubscription().getItems();
		if (items != null)  {
			setData();

			if (savedInstanceState != null) {
				// Restored after setData so the layout manager has items to position.
				m_layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(FRONTSTATE));
			}
		}
	}

	@Override
	public void scrollTo(int movedDown) {
		// Example: if the last fully visible row is 7, movedDown 10 scrolls and movedDown 5 does
		// not.
		int lastVisible = m_layoutManager.findLastCompletelyVisibleItemPosition();
		if (lastVisible <= movedDown) { //scroll only when needed
			m_layoutManager.scrollToPosition(movedDown);
		}
	}

	/**
	 * Each call builds a new adapter from the current items and spread data; null items leave the
	 * loading sign visible.
	 */
	public void setData() {
		List<ContractItem> data = getSubscription().getItems();
		if (data != null)  {
		 	m_loadingSign.setVisibility(View.GONE);
		 	m_adapter = new PortfolioAdapter(data, this, getSubscription().getSpreadData());
			m_recyclerView.setAdapter(m_adapter);
		}
	}

	@Override
	public boolean supportsWideScreen() {
		return true;
	}
}
