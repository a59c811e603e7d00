/*
 * A debug screen that loads an option chain for a typed contract id and browses it in two lists.
 * requestExpirations builds a new OptionChain and loads it. On success the expirations list is
 * swapped on the UI thread and its adapter refreshed. Clicking an expiration row picks the chain
 * page at the same index, shows whatever strikes it already holds and enables the contracts
 * button. requestContracts then loads that page, and only puts the result on screen if the page is
 * still selected. The adapters read m_expirations and m_contracts on every call through the static
 * binder methods, so each list is replaced first and notifyDataSetChanged runs after it.
 */
package app.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity.base.BaseFragment;
import app.shared.activity.base.BaseSubscription;
import app.contract2.SecType;

import chart2.ChainExpiration;
import chart2.ChainLoadListener;
import chart2.ExpirationData;
import chart2.OptionChain;
import chart2.StrikeContracts;

import java.util.ArrayList;
import java.util.List;

import sab.gt.app.R;

import text.CoreUtils;

import utils.MessageUtils;

public class ChainTestFragment extends BaseFragment
{
	/**
	 * Replaced on every expiration request. onExpirationSelected reads its getChains by the
	 * clicked row's index.
	 */
	private OptionChain m_optionChainDataModel;
	/**
	 * Read by ExpirationAdapter on every getItemCount and bind. It is replaced rather than changed
	 * in place, always on the UI thread before notifyDataSetChanged.
	 */
	private List<ExpirationData> m_expirations = new ArrayList<>();
	/**
	 * Never null: it starts empty and onExpirationSelected puts an empty list in place of a null
	 * page result, because ContractAdapter calls size() on it.
	 */
	private List<StrikeContracts> m_contracts = new ArrayList<>();
	private ExpirationData m_selectedExpiration;
	/**
	 * Null until the first row click. Until then requestContracts does nothing.
	 */
	private ChainExpiration m_selectedPage;
	private RecyclerView m_expirationsList;
	private RecyclerView m_contractsList;
	private TextView m_loadedContractsTv;
	private View m_requestContractsBtn;

	@Override
	public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... firstParam)
	{
		return BaseSubscription.NONE;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{

	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.chain_test, container, false);

		root.findViewById(R.id.request_expirations).setOnClickListener(v -> requestExpirations());

		m_requestContractsBtn = root.findViewById(R.id.request_contracts);
		m_requestContractsBtn.setOnClickListener(v -> requestContracts());
		// Kept disabled until onExpirationSelected runs, so a contracts request needs a selected
		// page.
		m_requestContractsBtn.setEnabled(false);

		m_loadedContractsTv = root.findViewById(R.id.loaded_contracts);

		m_expirationsList = root.findViewById(R.id.expirations);
		m_expirationsList.setLayoutManager(new LinearLayoutManager(getContext()));
		m_expirationsList.setAdapter(new ExpirationAdapter());

		m_contractsList = root.findViewById(R.id.contracts);
		m_contractsList.setLayoutManager(new LinearLayoutManager(getContext()));
		m_contractsList.setAdapter(new ContractAdapter());

		return root;
	}

	private void requestContracts()
	{
		if(m_selectedPage != null)
		{
			m_loadedContractsTv.setText("loading contracts...");
			// The page is captured so the listener can compare it with m_selectedPage when the
			// load finishes.
			final ChainExpiration page = m_selectedPage;
			page.load(new ChainLoadListener()
			{
				private void notifyLoaded()
				{
					// Only the page that is still selected replaces the shown list.
					if(page == m_selectedPage)
					{
						m_contracts = page.getStrikes();
						notifyContractsLoaded(ChainTestFragment.this);
					}
				}

				@Override
				public void onSuccess()
				{
					// The list reference is replaced on the UI thread, together with the adapter
					// notify.
					MessageUtils.logError("loaded " + page.getStrikes().size() + " contracts: " + page.getStrikes());

					// m_contracts and the adapter refresh are both handled on the UI thread in
					// notifyLoaded, so the adapter never sees a list swapped between two of its
					// calls.
					runOnUiThread(this::notifyLoaded);
				}

				@Override
				public void onError(String error)
				{
					MessageUtils.logError("fail: " + error);
					// Unlike success, a failure is shown without checking whether this page is
					// still selected.
					runOnUiThread(() -> m_loadedContractsTv.setText("failed: " + error));
				}
			});
		}
	}

	private void requestExpirations()
	{
		// The typed id is trimmed. An empty id starts no request and leaves the screen as it is.
		String conId = ((EditText) rootView().findViewById(R.id.conidex)).getText().toString().trim();
		if(!CoreUtils.isEmpty(conId))
		{
			((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("loading expirations...");

			m_optionChainDataModel = new OptionChain(conId, null, SecType.OPTIONS.getCode(), null);
			m_optionChainDataModel.load(false, new ChainLoadListener()
			{
				public final void notifyLoaded()
				{
					// Reads the field, not a captured reference, so it takes the expirations of
					// whatever model is current when this runs.
					m_expirations = m_optionChainDataModel.getExpirations();
					notifyExpirationsLoaded(ChainTestFragment.this);
				}

				@Override
				public void onSuccess()
				{
					// Swapped on the UI thread, right before notifyDataSetChanged.
					MessageUtils.logError("loaded " + m_optionChainDataModel.getExpirations().size() + " expirations: " + m_optionChainDataModel.getExpirations());

					runOnUiThread(this::notifyLoaded);
				}

				@Override
				public void onError(String error)
				{
					MessageUtils.logError("fail: " + error);
					runOnUiThread(() -> ((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("failed: " + error));
				}
			});
		}
	}

	/**
	 * position is the row index from the clicked holder. For example, clicking row 2 selects
	 * m_expirations.get(2) and getChains().get(2), which is only right if both lists have the same
	 * order and length.
	 */
	private void onExpirationSelected(int position)
	{
		m_selectedExpiration = m_expirations.get(position);
		String id = m_selectedExpiration.getId();
		((TextView) rootView().findViewById(R.id.selected)).setText(id);

		// Assumes getChains() is indexed in the same order as getExpirations().
		ChainExpiration page = m_optionChainDataModel.getChains().get(position);
		m_selectedPage = page;

		List<StrikeContracts> contracts = page.getStrikes();
		if(contracts != null)
		{
			m_contracts = contracts;
		}
		else
		{
			// A page with no strikes yet shows an empty list, so getItemCount never reads a null
			// list.
			m_contracts = new ArrayList<>();
		}

		m_contractsList.getAdapter().notifyDataSetChanged();

		// Clears the status of any earlier page.
		m_loadedContractsTv.setText("");

		m_requestContractsBtn.setEnabled(true);
	}

	@Override
	public String toString()
	{
		return "Chain";
	}

	/**
	 * Reached through notifyExpirationsLoaded after m_expirations has been replaced.
	 */
	private void onExpirationsLoaded()
	{
		((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("loaded " + m_expirations.size() + " expirations");
		m_expirationsList.getAdapter().notifyDataSetChanged();
	}

	private void onContractsLoaded()
	{
		m_contractsList.getAdapter().notifyDataSetChanged();
		m_loadedContractsTv.setText("loaded " + m_contracts.size() + " contracts");
	}

	/**
	 * Raw Adapter type, so onBindViewHolder receives a plain ViewHolder and casts it. Only
	 * ExpirationViewHolder is ever created here, so the cast holds.
	 */
	public class ExpirationAdapter
		extends RecyclerView.Adapter
	{
		@Override
		public ExpirationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext())
			                          .inflate(R.layout.chain_test_expiration_row, parent, false);
			return new ExpirationViewHolder(view);
		}

		public void bindRow(ExpirationViewHolder holder, int position)
		{
			ExpirationViewHolder.bindHolder(holder, position);
		}

		@Override
		public int getItemCount()
		{
			// Reads the current list on each call, so a swapped list is picked up once
			// notifyDataSetChanged runs.
			return getExpirations(ChainTestFragment.this).size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			bindRow((ExpirationViewHolder) holder, position);
		}

		public class ExpirationViewHolder
			extends RecyclerView.ViewHolder
		{
			public final TextView idView;
			public final TextView dateView;
			public final TextView regularView;
			public final TextView tradingClassView;
			/**
			 * Set on each bind, so a click selects the row the holder last showed, not the one it
			 * was first made for.
			 */
			public int position;

			public ExpirationViewHolder(View itemView)
			{
				super(itemView);
				idView = itemView.findViewById(R.id.id);
				dateView = itemView.findViewById(R.id.date);
				regularView = itemView.findViewById(R.id.regular);
				tradingClassView = itemView.findViewById(R.id.tradingClass);
				// The click goes back to the fragment through selectExpirationAt.
				itemView.setOnClickListener(v -> onRowClick(v));
			}

			public static void bindHolder(ExpirationViewHolder holder, int position)
			{
				holder.bindData(position);
			}

			private void bindData(int position)
			{
				this.position = position;
				ExpirationData data = (ExpirationData) getExpirations(ChainTestFragment.this).get(position);
				idView.setText(data.getId());
				dateView.setText(data.getDate());
				regularView.setText("regular=" + data.isRegular());
				tradingClassView.setText(data.getTradingClass());
			}

			public final void onRowClick(View v)
			{
				selectExpirationAt(ChainTestFragment.this, position);
			}
		}
	}

	/**
	 * Same raw-adapter pattern as ExpirationAdapter, but its rows take no clicks.
	 */
	public class ContractAdapter
		extends RecyclerView.Adapter
	{
		@Override
		public ContractViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext())
			                          .inflate(R.layout.chain_test_contract_row, parent, false);
			return new ContractViewHolder(view);
		}

		public void bindRow(ContractViewHolder holder, int position)
		{
			ContractViewHolder.bindHolder(holder, position);
		}

		@Override
		public int getItemCount()
		{
			return getContracts(ChainTestFragment.this).size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			bindRow((ContractViewHolder) holder, position);
		}

		public class ContractViewHolder
			extends RecyclerView.ViewHolder
		{
			public final TextView strikeView;
			public final TextView callView;
			public final TextView putView;

			public ContractViewHolder(View itemView)
			{
				super(itemView);
				strikeView = itemView.findViewById(R.id.strike);
				callView = itemView.findViewById(R.id.call);
				putView = itemView.findViewById(R.id.put);
			}

			public static void bindHolder(ContractViewHolder holder, int position)
			{
				holder.bindData(position);
			}

			public final void bindData(int position)
			{
				// The cast is needed because getContracts returns a raw List.
				StrikeContracts data = (StrikeContracts) getContracts(ChainTestFragment.this).get(position);
				strikeView.setText(data.getStrike());
				callView.setText(data.getCall());
				putView.setText(data.getPut());
			}
		}
	}

	// Binder methods

	public static OptionChain getOptionChainDataModel(ChainTestFragment fragment) { return fragment.m_optionChainDataModel; }

	/**
	 * These static accessors are the way the adapters and listeners read and write the fragment's
	 * fields.
	 */
	public static List getExpirations(ChainTestFragment fragment) { return fragment.m_expirations; }

	public static List getContracts(ChainTestFragment fragment) { return fragment.m_contracts; }

	public static ChainExpiration getSelectedPage(ChainTestFragment fragment) { return fragment.m_selectedPage; }

	/**
	 * The setters only replace the reference and do not notify any adapter, so a caller must
	 * refresh the list itself.
	 */
	public static void setExpirations(ChainTestFragment fragment, List expirations) { fragment.m_expirations = expirations; }

	public static void setContracts(ChainTestFragment fragment, List contracts) { fragment.m_contracts = contracts; }

	public static void selectExpirationAt(ChainTestFragment fragment, int position) { fragment.onExpirationSelected(position); }

	public static void notifyExpirationsLoaded(ChainTestFragment fragment) { fragment.onExpirationsLoaded(); }

	public static void notifyContractsLoaded(ChainTestFragment fragment) { fragment.onContractsLoaded(); }
}
