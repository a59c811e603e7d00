/*
 * Runs a contract-selection screen: a header, a stack of spinner rows inside the list adapter's
 * selectors view, and a RecyclerView of candidate contracts. All choices live in the
 * ContractSelectionState that selector() fetches from the subscription on every call. Spinner
 * listeners write user picks into that state and ask it to refresh. restoreFromSelector reads the
 * state back into the rows and requests strikes or contracts when they are still missing. Adapter
 * callbacks end the flow through onSelectionDone, which copies the effective values into the state
 * and calls finishSelection.
 */
package app.trade.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.compat.AndroidResources;

import contract.BondFilter;
import contract.ContractSelector;
import contract.ContractSelector.QuickAddToWatchlist;
import contract.TypeGroupSection.TypeGroup;

import app.contract2.ContractRequestBuilder;
import app.contract2.OptionChain;
import app.contract2.SecType;

import control.AllowedFeatures;

import app.rules.KeyValue;

import app.activity.base.BaseActivityController;
import app.activity.base.BaseActivityDelegate;
import sab.gt.app.R;
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import app.shared.activity.base.BaseSubscription;
import sab.gt.shared.activity.configmenu.ConfigMenuProvider;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;

import app.contract.state.CachingContractSelector.ContractListItem;
import app.contract.state.ContractSelectionState;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;

import app.watchlist.QuotePersistentItem;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ContractSelectActivity extends AbstractContractSelectActivity implements ConfigMenuProvider
{

	@Override public boolean supportsTheming()
	{
		return true;
	}

	/**
	 * Supplies a delegate whose subscription cleanup detaches this activity from the subscription
	 * and then releases it, and does nothing when the host has no subscription.
	 */
	@Override public BaseActivityController createBaseActivityLogic(BaseActivityController.ActivityHost host)
	{
		return new BaseActivityDelegate(host)
		{
			@Override public void cleanupSubscription(BaseActivityController.ActivityHost host)
			{
				final BaseSubscription subscription=host.getSubscription();

				if (subscription != null)
				{
					Activity activity=host.getActivity();
					subscription.detachActivity(activity);
					subscription.releaseActivity(activity);
				}
			}
		};
	}

	@Override public void makeSnackbar(String message)
	{
		Snackbar.make(findViewById(R.id.coordinator_layout), message, Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * Left empty, so type-ahead loading has no visible indicator on this screen.
	 */
	@Override public void setTypeAheadLoading(boolean isLoading)
	{
	}

	/**
	 * The first back press on a scrolled list only scrolls it to the top, and a later press leaves
	 * the screen. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
	 * so an empty list falls through to the normal back handling.
	 */
	@Override public void onBackPressed()
	{
		if (m_contractRecyclerView != null)
		{
			LinearLayoutManager linearLayoutManager=(LinearLayoutManager)m_contractRecyclerView.getLayoutManager();
			int firstVisibleItem=linearLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem > 0) //if we're scrolled down on the list, first scroll up to the top of the list, then proceed as normal
			{
				m_contractRecyclerView.smoothScrollToPosition(0);
				return;
			}
		}

		super.onBackPressed();
	}

	/**
	 * Builds the screen once. It exits with RESULT_CANCELED when the subscription, the section or
	 * the option chain is missing. Every spinner row is created with NO_OP_LISTENER except trading
	 * class, dividend protect and multiplier. The real listeners for the other rows are attached
	 * in onResumeGuarded.
	 */
	@Override public void onCreateGuarded(Bundle savedInstanceState)
	{
		setContentView(R.layout.contract_select);
		// Add a listener for the back button
		TwsToolbar twsToolbar=getTwsToolbar();

		if (twsToolbar != null)
		{
			twsToolbar.getNavigationViewOptional().ifPresent(navigationIcon -> {
				navigationIcon.setOnClickListener(view -> {
					finish();
				});
			});
		}
		final BaseSubscription subscription=locateSubscription();

		if (subscription == null)
		{
			finishWithCancel();
			return;
		}
		final ContractSelectionState selection=selector();
		final ContractSelector.Section section=selection.getSection();

		if (section == null)
		{
			logger().err(".onCreateGuarded section was not found in selector. Finish activity");
			finishWithCancel();
			return;
		}
		final OptionChain chain=selection.getOptionChain();

		if (chain == null)
		{
			logger().err(".onCreateGuarded group was not found in selector. Finish activity");
			finishWithCancel();
			return;
		}
		initHeader(section, chain);
		// Tapping a contract selects it with NONE, and tapping its favorite icon selects it with
		// ADD. Rows whose getItem() is null are ignored, which covers the single placeholder row
		// that reinitContractSelect adds to an empty list.
		m_contractListAdapter=new ContractSelectAdapter(this, new ContractSelectAdapter.OnContractSelectListener()
		{
			@Override public void onSelect()
			{
				onSelectionDone(m_quickAddToWatchlist);
			}

			@Override public void onContractClick(ContractListItem item)
			{
				if (item != null && item.getItem() != null)
				{
					selection.setPriceRecord(item);
					onSelectionDone(ContractSelector.QuickAddToWatchlist.NONE);
				}
			}

			@Override public void onFavoriteClick(ContractListItem item)
			{
				if (item != null && item.getItem() != null)
				{
					selection.setPriceRecord(item);
					onSelectionDone(ContractSelector.QuickAddToWatchlist.ADD);
				}
			}

		}, selection.isNotSuppressedFlag(), selection.isBond());
		ViewGroup placeholder=m_contractListAdapter.getSelectorsView();

		// The exchange row starts from the exchanges group's own default value, while expiry and
		// put/call start with no preset, so the spinner keeps whatever it shows first.
		if (selection.isExchangeSelectable())
		{
			TypeGroup typeGroup=selection.getSection().getExchanges();
			m_exchange=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.EXCHANGE), "EXCHANGE", new TypeGroup(typeGroup.getValues()), (String)typeGroup.getDefaultValue(), ValueListener.NO_OP_LISTENER, this, placeholder);
		}

		if (selection.isExpirySelectable())
		{
			ObjectVector expiries=section.getExpiries();
			m_expiry=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.CONTRACT_MONTH), "CONTRACT_MONTH", new TypeGroup(expiries), null, ValueListener.NO_OP_LISTENER, this, placeholder);
		}
		else if (section.isAnyExpiry())
		{
			selection.setSecondarySymbol("*");
		}

		if (selection.isStrikeSelectable())
		{
			m_strikeType=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.PUT_CALL), "PUT_CALL", new TypeGroup(new ObjectVector(ContractSelectionState.CALL_PUT_TYPES)), null, ValueListener.NO_OP_LISTENER, this, placeholder);
			// These rows start from EMPTY_SELECTION, whose two entries make buildSection create a
			// visible spinner. restoreFromSelector replaces their items through setItems or bind.
			m_strikePrice=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.STRIKE), "STRIKE", EMPTY_SELECTION, null, ValueListener.NO_OP_LISTENER, this, placeholder);
		}
		m_listingExchange=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.LISTING_EXCHANGE), "LISTING_EXCHANGE", EMPTY_SELECTION, null, ValueListener.NO_OP_LISTENER, this, placeholder);
		m_tradingClass=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.TRADING_CLASS), "TRADING_CLASS", EMPTY_SELECTION, null, m_tradingClassListener, this, placeholder);
		m_dvdProtect=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.DVD_PROTECT), "DIV_PROTECT", EMPTY_SELECTION, null, m_dvdProtectListener, this, placeholder);
		m_multiplier=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.MULTIPLIER), "MULTIPLIER", EMPTY_SELECTION, null, m_multiplierListener, this, placeholder);

		// The issuer row is added only when there are at least two options. With one or none,
		// m_bondIssuerIds stays null and the bond branch of restoreFromSelector skips it.
		if (selection.isBond())
		{
			final TypeGroup typeGroup=selection.getContractOptions();
			List values=typeGroup.getValues();

			if (!MessageUtils.isEmptyCollection(values) && values.size() > 1)
			{
				m_bondIssuerIds=SectionFactory.createSection(new SectionFactory(), AndroidResources.getString(R.string.ISSUER), "ISSUER", typeGroup, (BondFilter.Value)typeGroup.getDefaultValue(), m_issuerListener, this, placeholder);
			}
		}
		String tradingPermissionId=section.getTradingPermission();

		// The request-permission button appears only when the section reports a missing permission
		// and also names a non-blank permission id. The click handler re-reads that id from the
		// section at click time.
		if (section.isPermissionMissing() && CoreUtils.isNotBlank(tradingPermissionId))
		{
			View requestTradingPermissionContainer=findViewById(R.id.request_trading_permission_container);
			requestTradingPermissionContainer.setVisibility(View.VISIBLE);
			TextView requestTradingPermissionButton=requestTradingPermissionContainer.findViewById(R.id.request_trading_permission_button);
			requestTradingPermissionButton.setText(AndroidResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION_FOR_SEC_TYPE, selection.getSecType().resolveLabel()));
			requestTradingPermissionButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					showTradingPermissionSettings(section.getTradingPermission());
				}
			});
		}
		m_contractRecyclerView=findViewById(R.id.contractListView);
		m_formattedMultiplierTextField=(TextView)findViewById(R.id.formattedMultiplier);
		Intent intent=getIntent();
		// The quick-add mode comes from the launching intent, and a missing extra falls back to
		// NONE.
		Serializable extra=intent.getSerializableExtra("sab.gt.selectcontract.quick_add_to_watchlist");
		m_quickAddToWatchlist=extra == null ? QuickAddToWatchlist.NONE : (QuickAddToWatchlist)extra;
		postInit();
	}

	/**
	 * Wires the RecyclerView to the adapter once the adapter exists. It does nothing when the
	 * layout has no contract list.
	 */
	private void postInit()
	{
		if (m_contractRecyclerView != null)
		{
			LinearLayoutManager layoutManager=new LinearLayoutManager(this);
			layoutManager.setSmoothScrollbarEnabled(true);
			m_contractRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
			m_contractRecyclerView.setLayoutManager(layoutManager);
			m_contractRecyclerView.setAdapter(m_contractListAdapter);

			// For sec types other than futures (with futures lookup on), the list is fully expanded at once
			// rather than waiting for "show more".
			if (SecType.isFuturesSymbol(selector().getSecType().getCode()) == false)
			{
				if (m_contractListAdapter != null)
				{
					m_contractListAdapter.showAllContracts();
				}
			}
		}
	}

	/**
	 * Fills the toolbar title with the sec type label in upper case and the two header lines from
	 * the option chain.
	 */
	private void initHeader(final ContractSelector.Section section, final OptionChain chain)
	{
		final SecType secType=SecType.fromCode(section.getSecTypeCode());
		TwsToolbar toolbar=getTwsToolbar();

		if (toolbar != null)
		{
			toolbar.getTitleViewOptional().filter(titleView -> titleView instanceof TextView).map(titleView -> ((TextView)titleView)).ifPresent(titleView -> {
				titleView.setText(secType.resolveLabel().toUpperCase());
			});
		}
		String companyName=chain.getCompanyName();
		String exchange=chain.getChainTag();
		String derivative=CoreUtils.sanitize(chain.getDerivative());

		// If either the company name or the exchange is null, the company header replaces the
		// company name, even when only the exchange was missing. The error is logged only for
		// non-bond selections.
		if (companyName == null || exchange == null)
		{
			String companyHeader=chain.getCompanyHeader();

			if (companyHeader != null)
			{
				companyName=companyHeader;
			}
			else
			{
				if (!selector().isBond())
				{
					MessageUtils.logError("There is no company name or exchange at Select Contract screen and also no companyHeader.");
				}
			}
		}
		final String companyNameFfinal=companyName;
		BaseUIUtil.findActivityViewAndConsume(this, R.id.companyNameExchange, view -> {
			TextView name=(TextView)view;
			name.setText(CoreUtils.sanitize(companyNameFfinal));
		});
		final String exchangeFinal=exchange;
		BaseUIUtil.findActivityViewAndConsume(this, R.id.derivative, view -> {
			TextView tw=(TextView)view;

			// The derivative line is hidden when both parts are empty. Otherwise the exchange
			// suffix is tinted with the exchange_text theme colour and drawn at 0.8 size. For
			// example, "OPT" plus "SMART" gives "OPT SMART", with both spans covering positions 3
			// to 9, that is " SMART". With a null exchange the spans cover the empty range at the
			// end.
			if (CoreUtils.isEmpty(derivative) && CoreUtils.isEmpty(exchangeFinal))
			{
				view.setVisibility(View.GONE);
			}
			else
			{
				int exchangeTextColor=BaseUIUtil.getThemeColor(this, R.attr.exchange_text);
				ForegroundColorSpan colorSpan=new ForegroundColorSpan(exchangeTextColor);
				RelativeSizeSpan relativeSizeSpan=new RelativeSizeSpan(.8f);
				SpannableString text=new SpannableString(derivative + (exchangeFinal != null ? (" " + exchangeFinal) : ""));
				text.setSpan(colorSpan, derivative.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(relativeSizeSpan, derivative.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tw.setText(text);
				tw.setVisibility(View.VISIBLE);
			}
		});
	}

	private void finishWithCancel()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * For quick-add modes it works on selection.copy() instead of the shared state object. An
	 * "apply" step runs only for rows that were actually built, so values for absent rows are left
	 * as the state holds them. The adapter's selected contract, when present, is applied last,
	 * before finishSelection.
	 */
	private void onSelectionDone(QuickAddToWatchlist quickAddToWatchlist)
	{
		ContractSelectionState selection=selector();

		if (quickAddToWatchlist != QuickAddToWatchlist.NONE)
		{
			selection=selection.copy();
		}

		if (m_exchange != null)
		{
			selection.applySymbol(selection.getEffectiveSymbol());
		}

		if (m_expiry != null || selection.getSection().isAnyExpiry())
		{
			selection.applySecondarySymbol(selection.getEffectiveSecondarySymbol());
		}

		if (m_strikeType != null)
		{
			selection.applyRight(selection.getEffectiveRight());
		}

		if (m_strikePrice != null)
		{
			selection.applyStrike(selection.getStrikeOrDefault());
		}

		if (m_contractRecyclerView != null && m_contractListAdapter != null && m_contractListAdapter.getSelectedContract() != null)
		{
			selection.applyContract(m_contractListAdapter.getSelectedContract().getItem());
		}
		selection.finishSelection(quickAddToWatchlist);
	}

	/**
	 * Uses the hashtable keys as the listing-exchange choices and selects the one equal to
	 * selector().getExpiry(). The list shows the contracts stored under that key. An empty result
	 * becomes one ContractListItem(null) so the list still renders a row. The listing-exchange row
	 * is shown only when there are at least two keys.
	 */
	private void reinitContractSelect(Hashtable<String, ObjectVector> usedDetailsList)
	{
		ObjectVector listingExchanges=getListingExchanges(usedDetailsList);

		if (m_listingExchange != null)
		{
			m_listingExchange.setItems(listingExchanges);
			m_listingExchange.select(selector().getExpiry());
		}

		if (m_contractListAdapter != null)
		{
			List<ContractListItem> items=(listingExchanges == null || listingExchanges.isEmpty() || selector().getExpiry() == null) ? new ObjectVector() : (List<ContractListItem>)usedDetailsList.get(selector().getExpiry());

			if (MessageUtils.isEmptyCollection(items))
			{
				items=new ArrayList<>();
				items.add(new ContractListItem(null));
			}
			m_contractListAdapter.setContracts(items);
		}

		if (m_listingExchange != null)
		{
			if (listingExchanges.size() > 1)
			{
				m_listingExchange.show();
			}
			else
			{
				m_listingExchange.hide();
			}
		}
	}

	/**
	 * Copies only the hashtable keys. Their order follows Hashtable enumeration, not insertion,
	 * and a null table gives an empty vector.
	 */
	private ObjectVector getListingExchanges(Hashtable<String, ObjectVector> usedDetailsList)
	{
		ObjectVector listComponents=new ObjectVector();

		if (usedDetailsList != null)
		{
			Enumeration keysList=usedDetailsList.keys();

			while (keysList.hasMoreElements())
			{
				listComponents.add((String)keysList.nextElement());
			}
		}
		return listComponents;
	}

	/**
	 * Reloads before addListeners, so on the first resume the exchange, expiry, put/call, strike
	 * and listing-exchange rows still carry no-op listeners while restoreFromSelector selects
	 * values. On later resumes the listeners are simply replaced.
	 */
	@Override public void onResumeGuarded()
	{
		reload();
		getSubscription().setStartedActivity(true);
		addListeners();
		super.onResumeGuarded();
	}

	/**
	 * The adapter's own state is saved and restored around the base class calls, and is skipped
	 * when onCreateGuarded exited before creating the adapter.
	 */
	@Override public void onSaveInstanceStateGuarded(Bundle outState)
	{
		if (m_contractListAdapter != null)
		{
			m_contractListAdapter.saveState(outState);
		}
		super.onSaveInstanceStateGuarded(outState);
	}

	@Override public void onRestoreInstanceStateGuarded(Bundle savedInstanceState)
	{
		super.onRestoreInstanceStateGuarded(savedInstanceState);

		if (m_contractListAdapter != null)
		{
			m_contractListAdapter.restoreState(savedInstanceState);
		}
	}

	/**
	 * User changes reach these through onValueReset, which records the value and then refreshes.
	 * Exchange, expiry and put/call first wipe the dependent futures rows and call refreshAll.
	 * Strike and listing exchange call only refreshSelected.
	 */
	private void addListeners()
	{
		if (m_exchange != null)
		{
			m_exchange.setListener(new ValueListener()
			{
				@Override public void onValueSelected(Object object)
				{
					clearFuturesParams();
					selector().setSymbol(object.toString());
				}

				@Override public void onValueReset(Object object)
				{
					onValueSelected(object);
					selector().refreshAll();
				}
			});
		}

		if (m_expiry != null)
		{
			m_expiry.setListener(new ValueListener()
			{
				@Override public void onValueSelected(Object object)
				{
					clearFuturesParams();
					selector().setSecondarySymbol(object.toString());
				}

				@Override public void onValueReset(Object object)
				{
					onValueSelected(object);
					selector().refreshAll();
				}
			});
		}

		if (m_strikeType != null)
		{
			m_strikeType.setListener(new ValueListener()
			{
				@Override public void onValueSelected(Object object)
				{
					clearFuturesParams();
					KeyValue item=(KeyValue)object;
					selector().setRight(item.getKey());
				}

				@Override public void onValueReset(Object object)
				{
					onValueSelected(object);
					selector().refreshAll();
				}
			});
		}

		if (m_strikePrice != null)
		{
			m_strikePrice.setListener(new ValueListener()
			{
				// Choosing a strike clears the expiry value, which the listing-exchange row uses
				// as its key, so the next contract list starts without a preselected listing
				// exchange.
				@Override public void onValueSelected(Object object)
				{
					selector().setStrike(object.toString());
					selector().setExpiry(null);
				}

				@Override public void onValueReset(Object object)
				{
					onValueSelected(object);
					selector().refreshSelected();
				}
			});
		}

		if (m_listingExchange != null)
		{
			m_listingExchange.setListener(new ValueListener()
			{
				@Override public void onValueSelected(Object object)
				{
					selector().setExpiry(object.toString());
				}

				@Override public void onValueReset(Object object)
				{
					onValueSelected(object);
					selector().refreshSelected();
				}
			});
		}
	}

	/**
	 * Clears the state's details and empties the trading-class, dividend-protect and multiplier
	 * spinners. Their selectedValue becomes null, so the next item the spinner reports passes the
	 * change check and reaches the listener.
	 */
	private void clearFuturesParams()
	{
		selector().clearDetails();

		if (m_tradingClass != null)
		{
			SpinnerSection.resetSelection(m_tradingClass);
		}

		if (m_dvdProtect != null)
		{
			SpinnerSection.resetSelection(m_dvdProtect);
		}

		if (m_multiplier != null)
		{
			SpinnerSection.resetSelection(m_multiplier);
		}
	}

	public void reload()
	{
		restoreFromSelector();
	}

	/**
	 * Pushes the shared state into every row, in order: symbol rows, bound detail rows, strikes,
	 * bond filters, then the contract list and multiplier label. `changed` records whether any
	 * bind had to fall back to a default and push it into the state. That triggers one
	 * refreshSelected at the end, unless a contracts request was sent here.
	 */
	private void restoreFromSelector()
	{
		String secondaryValue;
		ContractSelectionState selection=selector();

		if (m_exchange != null)
		{
			m_exchange.select(selection.getEffectiveSymbol());
		}

		if (m_expiry != null)
		{
			secondaryValue=selection.getEffectiveSecondarySymbol();
			m_expiry.select(secondaryValue);
		}

		if (m_strikeType != null)
		{
			secondaryValue=selection.getEffectiveRight();
			// Any right other than exactly "Call", including null, selects the second put/call
			// entry.
			m_strikeType.select(CoreUtils.stringsEqual(secondaryValue, "Call") ? ContractSelectionState.CALL_PUT_TYPES[0] : ContractSelectionState.CALL_PUT_TYPES[1]);
		}
		boolean changed=false;

		if (m_dvdProtect != null)
		{
			changed=m_dvdProtect.bind(selection.getUnderlyingQuoteData(), selection.getExchange());
		}

		if (m_multiplier != null)
		{
			boolean b=m_multiplier.bind(selection.getModelQuote(), selection.getMultiplier());
			changed=changed || b;
		}

		if (m_tradingClass != null)
		{
			boolean b=m_tradingClass.bind(selection.getUnderlyingQuote(), selection.getTradingClass());
			changed=changed || b;
		}

		if (m_strikePrice != null)
		{
			// With no strike yet and no invalid-strike flag, the row is disabled and strikes are
			// requested for the current symbol and secondary symbol. The later reload fills the
			// list. After a failed request the row is emptied and disabled.
			if (!selection.isRequestFailed())
			{
				secondaryValue=selection.getStrikeOrDefault();

				if (secondaryValue == null && !selection.isInvalidStrike())
				{
					m_strikePrice.setEnabled(false);
					selection.requestStrikes(selection.getEffectiveSymbol(), selection.getEffectiveSecondarySymbol());
				}
				else
				{
					// setItems turns off adapter notifications, so refresh() must follow to redraw
					// the spinner.
					m_strikePrice.setItems(selection.getOptionPriceData());
					m_strikePrice.select(secondaryValue);
					m_strikePrice.refresh();
					m_strikePrice.setEnabled(secondaryValue != null);
				}
			}
			else
			{
				m_strikePrice.setItems(null);
				m_strikePrice.refresh();
				m_strikePrice.setEnabled(false);
			}
		}
		JSONObject asked=selection.getJsonData();

		if (selection.isBond())
		{
			// Bond details are loaded before any bond rows are bound. Until isDataReceived is
			// true, only loadDetails runs.
			if (!selection.isDataReceived())
			{
				selection.loadDetails();
			}
			else
			{
				if (m_bondIssuerIds != null)
				{
					m_bondIssuerIds.bind(selection.getContractOptions(), selection.getSelectedContract());

					// With no issuer chosen yet, whatever the issuer spinner shows after bind
					// becomes the selected contract in the state.
					if (selection.getSelectedContract() == null)
					{
						selection.setSelectedContract((BondFilter.Value)SpinnerSection.readSelectedItem(m_bondIssuerIds));
					}
				}
				boolean bondFiltersFound=false;
				List<BondFilter.Group> bondGroups=new ArrayList<>(selection.getWatchlistItemsPublic());

				// Every filter group gets a row keyed by its id. An existing row is rebound to the
				// group's values, with a default taken from the stored JSON. A new row is created
				// in the selectors view with "BOND_COL_" plus the id as content description and
				// m_bondFilterListener.
				for (BondFilter.Group group : bondGroups)
				{
					String ids=group.getId();
					List issuers=group.getValues();
					BondFilter.Value defaultValue=BondFilter.valueFromJson(group.getId(), asked);
					TypeGroup typeGroup=new TypeGroup(issuers, defaultValue);
					if (m_bondDFilterSections.containsKey(ids))
					{
						final SpinnerSection section=m_bondDFilterSections.get(ids);

						if (section != null)
						{
							section.bind(typeGroup, typeGroup.getDefaultValue());
						}
					}
					else if (m_contractListAdapter != null)
					{
						final SpinnerSection bondSection=SectionFactory.createSection(new SectionFactory(), group.getLabel(), "BOND_COL_" + ids, typeGroup, null, m_bondFilterListener, this, m_contractListAdapter.getSelectorsView());

						m_bondDFilterSections.put(ids, bondSection);
					}
				}

				// Rows whose id is not in the current groups are hidden, and so is every row while
				// apply-filters is off. bondFiltersFound becomes true when at least one row's id
				// still matches a group. Rows created in the loop above count here too.
				for (String idsShown : m_bondDFilterSections.keySet())
				{
					boolean foundTag=false;

					for (BondFilter.Group group : bondGroups)
					{
						String groupName=group.getId();

						if (CoreUtils.stringsEqual(groupName, idsShown))
						{
							foundTag=true;
							break;
						}
					}
					bondFiltersFound=bondFiltersFound || foundTag;

					if (!foundTag || !selection.isForceRequest())
					{
						SpinnerSection sectionBondFilter=m_bondDFilterSections.get(idsShown);
						if (sectionBondFilter != null)
						{
							sectionBondFilter.hide();
						}
					}
				}
				inflateNonTradableSection();

				if (m_includeNonTradable != null)
				{
					// The include-non-tradable switch is shown only when isSecondaryFlag is set,
					// and its checked state mirrors isReadyFlag on every reload.
					m_includeNonTradable.setVisibility(selection.isSecondaryFlag() ? View.VISIBLE : View.GONE);
					CompoundButton compoundButton=m_includeNonTradable.findViewById(R.id.on_off);
					if (compoundButton != null)
					{
						compoundButton.setChecked(selector().isReadyFlag());
					}
				}
				inflateApplyFiltersSection();

				// The apply-filters switch is visible only when some filter row matches a current
				// group.
				BaseUIUtil.setVisibleOrGone(m_applyFilters, bondFiltersFound);
			}
		}

		// Contracts are requested only when the state is ready, no request or data error is
		// flagged, the watch flag is off, and no price record, no-data flag or invalid strike is
		// present. Otherwise the list is rebuilt from buildHashtable, or the listing-exchange row
		// is hidden.
		if (selection.isReadyForContracts())
		{
			if (!selection.isRequestFailed() && !selection.hasNoDataError() && !selection.isWatchFlag())
			{
				if (selection.getPriceRecord() == null && !selection.hasNoDataFlag() && !selection.isInvalidStrike())
				{
					if (m_listingExchange != null)
					{
						m_listingExchange.hide();
					}
					ContractRequestBuilder request=new ContractRequestBuilder().setContractType(selection.getSecType());
					request.setAccount(selection.getEffectiveSymbol())
							.setExchange(selection.getEffectiveSecondarySymbol())
							.setCurrency(selection.getEffectiveRight())
							.setSecType(selection.getStrikeOrDefault())
							.setSymbol(selection.getExchange())
							.setPrimaryExchange(selection.getTradingClass())
							.setTradingClass(selection.getMultiplier())
							.setLastTradeDate(selection.getSelectedContract() != null ? (String)selection.getSelectedContract().getKey() : null);

					// The stored filter JSON is attached only when the non-tradable option or
					// apply-filters is on.
					if (selector().isSecondaryFlag() || selector().isForceRequest())
					{
						request.setJson(asked);
					}
					selection.requestContracts(request);
					// The request itself will bring fresh data, so the pending refreshSelected
					// from defaulted binds is dropped.
					changed=false;
				}
				else
				{
					reinitContractSelect(selection.buildHashtable());
					if (m_listingExchange != null)
					{
						m_listingExchange.refresh();
					}
				}
			}
			else
			{
				if (m_listingExchange != null)
				{
					m_listingExchange.hide();
				}
			}
		}
		else
		{
			if (m_listingExchange != null)
			{
				m_listingExchange.hide();
			}
		}

		if (m_contractListAdapter != null && m_contractRecyclerView != null)
		{
			m_contractListAdapter.setShowMoreEnabled(selection.isReadyForContracts());
			// The data-set change is posted to the RecyclerView's queue, so it runs after this
			// method returns, not in the middle of the current pass.
			m_contractRecyclerView.post(() -> m_contractListAdapter.notifyDataSetChanged());
		}

		if (changed)
		{
			selection.refreshSelected();
		}
		String price=selection.getComparisonKey();

		if (m_formattedMultiplierTextField != null)
		{
			// A blank comparison key hides the label. Otherwise it reads "1pt = " followed by the
			// key.
			m_formattedMultiplierTextField.setText(CoreUtils.isNotBlank(price) ? String.format(FORMATTED_MULTIPLIER_TO_SHOW, price) : "");
			m_formattedMultiplierTextField.setVisibility(CoreUtils.isNotBlank(price) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Gathers the current value of each filter row, in group order, and skips groups without a row
	 * or selection. The ready flag goes into the JSON only when the secondary flag is on, and the
	 * values only when apply-filters is on. The state is updated and refreshed only when the new
	 * JSON string differs from the stored one. If both are null they are equal, and nothing
	 * happens.
	 */
	private void createBondFilterAndRequestForContracts()
	{
		ArrayList<BondFilter.Value> contractsToRequest=new ArrayList<>();
		ContractSelectionState selection=selector();
		ArrayList<BondFilter.Group> groups=new ArrayList<>(selection.getWatchlistItemsPublic());

		for (BondFilter.Group group : groups)
		{
			String groupName=group.getId();
			SpinnerSection spinnerSection=m_bondDFilterSections.get(groupName);
			BondFilter.Value item=null;

			if (spinnerSection != null)
			{
				item=(BondFilter.Value)SpinnerSection.readSelectedItem(spinnerSection);
			}

			if (item != null)
			{
				contractsToRequest.add(item);
			}
		}
		String groupValue=null;
		String otherGroupValue=null;
		JSONObject json=BondFilter.toJson(selection.isSecondaryFlag() ? selection.isReadyFlag() : null, selection.isForceRequest() ? contractsToRequest : null);
		JSONObject jsonData=selection.getJsonData();

		if (json != null)
		{
			groupValue=json.toString();
		}

		if (jsonData != null)
		{
			otherGroupValue=jsonData.toString();
		}

		if (!CoreUtils.stringsEqual(groupValue, otherGroupValue))
		{
			selection.setJsonDataField(json);
			selection.refreshSelected();
		}
	}

	/**
	 * Fetched fresh on each call instead of cached, so code here always sees the subscription's
	 * current search controller.
	 */
	private ContractSelectionState selector()
	{
		return getSubscription().getSearchController();
	}

	@Override public int customTitleLayoutId()
	{
		return R.layout.window_title_nofyi_back;
	}

	@Override public boolean configItemsPresent()
	{
		return AllowedFeatures.isPlatformFeatureEnabled();
	}

	/**
	 * Opens the add-to-watchlists sheet with the given items for every mode except NONE.
	 */
	@Override public void quickAddToWatchlist(List<QuotePersistentItem> persistentItemList, QuickAddToWatchlist quickAddToWatchlist)
	{
		if (quickAddToWatchlist != QuickAddToWatchlist.NONE)
		{
			AddToWatchlistsBottomSheetDialogFragment.Companion.show(persistentItemList, getSupportFragmentManager(), null);
		}
	}

	@Override public void cleanUpOnCollapse(boolean menuOptionSelected)
	{
	}

	@Override public String loggerName()
	{
		return "ContractSelectActivity";
	}

	/**
	 * On later calls the existing row is removed and re-added so it moves to the end of the
	 * selectors view, and the early return keeps the listener from being attached again. Toggling
	 * it stores the flag and recomputes the filter JSON.
	 */
	private void inflateNonTradableSection()
	{
		if (m_includeNonTradable != null && m_contractListAdapter != null)
		{
			m_contractListAdapter.getSelectorsView().removeView(m_includeNonTradable);
			m_contractListAdapter.getSelectorsView().addView(m_includeNonTradable);
			return;
		}
		else
		{
			m_includeNonTradable=LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);

			if (m_contractListAdapter != null)
			{
				m_contractListAdapter.getSelectorsView().addView(m_includeNonTradable);
			}
		}

		BaseUIUtil.setDescriptionByMode(m_includeNonTradable, AndroidResources.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
		CompoundButton compoundButton=m_includeNonTradable.findViewById(R.id.on_off);
		TextView tw=m_includeNonTradable.findViewById(R.id.on_off_label);
		tw.setText(R.string.INCLUDE_NONE_TRADABLE);
		compoundButton.setChecked(selector().isReadyFlag());
		compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				selector().setReadyFlag(isChecked);
				createBondFilterAndRequestForContracts();
			}
		});
	}

	/**
	 * Works like the non-tradable row, but always re-inserts at index 0 so the switch stays on
	 * top. Its toggle also re-runs restoreFromSelector, because apply-filters decides whether the
	 * filter rows are hidden.
	 */
	private void inflateApplyFiltersSection()
	{
		if (m_applyFilters != null && m_contractListAdapter != null)
		{
			m_contractListAdapter.getSelectorsView().removeView(m_applyFilters);
			m_contractListAdapter.getSelectorsView().addView(m_applyFilters, 0);
			return;
		}
		else
		{
			m_applyFilters=LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);

			if (m_contractListAdapter != null)
			{
				m_contractListAdapter.getSelectorsView().addView(m_applyFilters, 0);
			}
		}

		BaseUIUtil.setDescriptionByMode(m_applyFilters, AndroidResources.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
		CompoundButton compoundButton=m_applyFilters.findViewById(R.id.on_off);
		TextView tw=m_applyFilters.findViewById(R.id.on_off_label);
		tw.setText(R.string.APPLY_FILTERS);
		compoundButton.setChecked(selector().isForceRequest());
		compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				selector().setForceRequest(isChecked);
				createBondFilterAndRequestForContracts();
				restoreFromSelector();
			}
		});
	}

	/**
	 * onValueSelected records a value in the state without refreshing, and bind uses it when it
	 * falls back to a default. onValueReset is what SpinnerSection calls for a changed pick and
	 * usually adds a refresh.
	 */
	public interface ValueListener
	{
		void onValueSelected(Object object);

		void onValueReset(Object object);

		ValueListener NO_OP_LISTENER=new ValueListener()
		{
			@Override public void onValueSelected(Object object)
			{
			}

			@Override public void onValueReset(Object object)
			{
			}
		};
	}

	public static class SectionFactory
	{
		public SectionFactory()
		{
		}

		public static SpinnerSection createSection(SectionFactory factory, final String sectionText, final String sectionContentDescription, final TypeGroup spinnerItemsHolder, Object spinnerSelectedItem, final ValueListener listener, final Activity activity, final ViewGroup placeholder)
		{
			return factory.buildSection(sectionText, sectionContentDescription, spinnerItemsHolder, spinnerSelectedItem, listener, activity, placeholder);
		}

		/**
		 * The row is always added to the placeholder. With no values it stays GONE and null is
		 * returned, which is why every field holding a section is null-checked. An explicit
		 * default wins over the holder's own default.
		 */
		public final SpinnerSection buildSection(final String text, final String contentDescription, final TypeGroup holder, Object defaultValue, ValueListener listener, final Activity activity, final ViewGroup placeholder)
		{
			SpinnerSection spinnerSection=null;

			final LayoutInflater layoutInflater=LayoutInflater.from(activity);

			View section=layoutInflater.inflate(R.layout.contract_select_simple_row, null);
			placeholder.addView(section);

			if (holder == null || MessageUtils.isEmptyCollection(holder.getValues()))
			{
				section.setVisibility(View.GONE);
			}
			else
			{
				TextView spinnerLabel=section.findViewById(R.id.SpinnerLabel);
				spinnerLabel.setText(text);
				spinnerSection=new SpinnerSection(R.id.SpinnerValue, section, new ArrayList<>(holder.getValues()), defaultValue != null ? defaultValue : holder.getDefaultValue());
				BaseUIUtil.setDescriptionByMode(SpinnerSection.getSpinner(spinnerSection), text, contentDescription);
				spinnerSection.setListener(listener);
				spinnerSection.show();
			}
			return spinnerSection;
		}
	}

	/**
	 * Wraps one labelled spinner row. selectedValue tracks the last value this class accepted, and
	 * selectionEnabled mutes user callbacks while bind repopulates the adapter.
	 */
	public static class SpinnerSection
	{
		public final View container;
		public Spinner spinner;
		public ArrayAdapter adapter;
		public Object selectedValue;
		public ValueListener listener=ValueListener.NO_OP_LISTENER;

		public static ValueListener getListener(SpinnerSection instance)
		{
			return instance.listener;
		}

		public static Object getSelectedValue(SpinnerSection instance)
		{
			return instance.selectedValue;
		}

		public static boolean isSelectionEnabled(SpinnerSection instance)
		{
			return instance.selectionEnabled;
		}

		public static Spinner getSpinner(SpinnerSection instance)
		{
			return instance.spinner;
		}

		public static void setSelectedValue(SpinnerSection instance, Object value)
		{
			instance.selectedValue=value;
		}

		public boolean selectionEnabled=true;

		public SpinnerSection(int spinnerResId, final View spinnerContainer, final List spinnerValues, Object defaultValue)
		{
			container=spinnerContainer;
			spinner=spinnerContainer.findViewById(spinnerResId);
			adapter=new ArrayAdapter<>(spinnerContainer.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, spinnerValues);
			adapter.setDropDownViewResource(R.layout.multiline_drop_down);
			spinner.setAdapter(adapter);

			// The default is selected only when the adapter contains it. selectedValue stays null,
			// so the first item the spinner reports counts as a change.
			if (defaultValue != null && adapter.getPosition(defaultValue) >= 0)
			{
				spinner.setSelection(adapter.getPosition(defaultValue));
			}
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					if (isSelectionEnabled(SpinnerSection.this) == false)
					{
						return;
					}
					Object selected=parent.getItemAtPosition(position);

					// Values are compared by toString. Because select() stores selectedValue
					// before calling setSelection, a programmatic selection reports the same
					// string and does not reach the listener.
					if (getSelectedValue(SpinnerSection.this) == null || !getSelectedValue(SpinnerSection.this).toString().equals(selected.toString()))
					{
						setSelectedValue(SpinnerSection.this, selected);
						getListener(SpinnerSection.this).onValueReset(selected);
					}
				}

				@Override public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}

		public void setListener(final ValueListener listener)
		{
			this.listener=listener;
		}

		/**
		 * Passes -1 to the spinner and forgets the accepted value.
		 */
		public final void clearSelection()
		{
			spinner.setSelection(-1);
			selectedValue=null;
		}

		public void hide()
		{
			container.setVisibility(View.GONE);
		}

		public void refresh()
		{
			adapter.notifyDataSetChanged();
		}

		public final Object getSelectedItem()
		{
			return spinner.getSelectedItem();
		}

		/**
		 * The first item becomes selectedValue without touching the spinner position.
		 * Notifications stay off until the caller calls refresh(). A null list leaves the adapter
		 * empty.
		 */
		public void setItems(List items)
		{
			adapter.setNotifyOnChange(false);
			adapter.clear();

			if (items != null)
			{
				for (int i=0; i < items.size(); i++)
				{
					if (i == 0)
					{
						selectedValue=items.get(i);
					}
					adapter.add(items.get(i));
				}
			}
		}

		/**
		 * Refills the adapter with callbacks muted. It keeps a requested value that differs from
		 * the current one, else the current one if it is still listed. Otherwise it selects the
		 * group default, or the first value, and pushes it with onValueSelected. Only that last
		 * case returns true. For example, values [A, B] with value and current both null select A,
		 * call onValueSelected(A) and return true. An empty group empties, clears and hides the
		 * row and returns false.
		 */
		public boolean bind(TypeGroup group, Object value)
		{
			boolean isDvdProtect=false;

			if (group != null && !MessageUtils.isEmptyCollection(group.getValues()))
			{
				disableSelection();
				show();
				Object currentlySelectedValue=spinner.getSelectedItem();
				adapter.setNotifyOnChange(false);
				adapter.clear();
				adapter.addAll(group.getValues());
				adapter.notifyDataSetChanged();

				if (value != null && !CoreUtils.objectsEqual(value, currentlySelectedValue))
				{
					select(value);
				}
				else if (currentlySelectedValue != null && adapter.getPosition(currentlySelectedValue) >= 0)
				{
					select(currentlySelectedValue);
				}
				else
				{
					Object finalValue=group.getDefaultValue() != null ? group.getDefaultValue() : group.getValues().get(0);
					select(finalValue);
					listener.onValueSelected(finalValue);
					isDvdProtect=true;
				}
				enableSelection();
			}
			else
			{
				adapter.setNotifyOnChange(false);
				adapter.clear();
				clearSelection();
				adapter.notifyDataSetChanged();
				hide();
			}
			return isDvdProtect;
		}

		public void setEnabled(boolean value)
		{
			spinner.setEnabled(value);
		}

		/**
		 * A null value is ignored. A value not in the adapter leaves selectedValue null, and its
		 * position of -1 is passed on to the spinner.
		 */
		public void select(Object value)
		{
			if (value != null)
			{
				int position=adapter.getPosition(value);
				selectedValue=(position < 0 ? null : value);
				spinner.setSelection(position);
			}
		}

		public void show()
		{
			container.setVisibility(View.VISIBLE);
		}

		public final void enableSelection()
		{
			this.selectionEnabled=true;
		}

		public final void disableSelection()
		{
			this.selectionEnabled=false;
		}

		public static void resetSelection(SpinnerSection section)
		{
			section.clearSelection();
		}

		public static Object readSelectedItem(SpinnerSection section)
		{
			return section.getSelectedItem();
		}
	}

	/**
	 * Placeholder items for rows whose real values arrive later through setItems or bind.
	 */
	private static final TypeGroup EMPTY_SELECTION=new TypeGroup(new ArrayList<String>(Arrays.asList("", "")));
	private static final String FORMATTED_MULTIPLIER_TO_SHOW="1pt = %s";
	private SpinnerSection m_exchange;
	private SpinnerSection m_expiry;
	private SpinnerSection m_strikeType;
	private SpinnerSection m_strikePrice;
	private SpinnerSection m_listingExchange;
	private SpinnerSection m_dvdProtect;
	private SpinnerSection m_tradingClass;
	private SpinnerSection m_multiplier;
	private SpinnerSection m_bondIssuerIds;
	/**
	 * Bond filter rows keyed by group id. Entries are never removed, only hidden when their group
	 * disappears.
	 */
	private final Map<String, SpinnerSection> m_bondDFilterSections=new Hashtable<>();
	private View m_includeNonTradable;
	private ContractSelectAdapter m_contractListAdapter;
	private RecyclerView m_contractRecyclerView;
	private QuickAddToWatchlist m_quickAddToWatchlist;
	private TextView m_formattedMultiplierTextField;
	private View m_applyFilters;

	/**
	 * Picking a dividend-protect value resets the state's selection before storing it as the
	 * exchange. A user change refreshes only when it differs from the stored exchange.
	 */
	private final ValueListener m_dvdProtectListener=new ValueListener()
	{
		@Override public void onValueSelected(Object object)
		{
			ContractSelectionState selection=selector();
			selection.resetSelection();
			selection.setExchange(object.toString());
		}

		@Override public void onValueReset(Object object)
		{
			if (!CoreUtils.objectsEqual(object, selector().getExchange()))
			{
				onValueSelected(object);
				selector().refreshSelected();
			}
		}
	};
	/**
	 * A trading-class change clears trade quotes first and refreshes only when it differs from the
	 * stored trading class.
	 */
	private final ValueListener m_tradingClassListener=new ValueListener()
	{
		@Override public void onValueSelected(Object object)
		{
			ContractSelectionState selection=selector();
			selection.clearTradeQuotes();
			selection.setTradingClass(object.toString());
		}

		@Override public void onValueReset(Object object)
		{
			if (!CoreUtils.objectsEqual(object, selector().getTradingClass()))
			{
				onValueSelected(object);
				selector().refreshSelected();
			}
		}
	};
	/**
	 * A multiplier change clears quotes first and refreshes only when it differs from the stored
	 * multiplier.
	 */
	private final ValueListener m_multiplierListener=new ValueListener()
	{
		@Override public void onValueSelected(Object object)
		{
			ContractSelectionState selection=selector();
			selection.clearQuotes();
			selection.setMultiplier(object.toString());
		}

		@Override public void onValueReset(Object object)
		{
			if (!CoreUtils.objectsEqual(object, selector().getMultiplier()))
			{
				onValueSelected(object);
				selector().refreshSelected();
			}
		}
	};
	/**
	 * A new issuer is stored as the selected contract, and bond details are reloaded only when it
	 * differs from the current one.
	 */
	private final ValueListener m_issuerListener=new ValueListener()
	{
		@Override public void onValueSelected(Object object)
		{
			ContractSelectionState selection=selector();
			BondFilter.Value item=(BondFilter.Value)object;
			selection.setSelectedContract(item);
		}

		@Override public void onValueReset(Object object)
		{
			ContractSelectionState selection=selector();

			if (!CoreUtils.objectsEqual(object, selection.getSelectedContract()))
			{
				onValueSelected(object);
				selection.loadDetails();
			}
		}
	};

	/**
	 * Any filter pick, whether pushed by bind or made by the user, recomputes the filter JSON.
	 * That method refreshes only on a real change.
	 */
	private final ValueListener m_bondFilterListener=new ValueListener()
	{
		@Override public void onValueSelected(Object selectedValue)
		{
			createBondFilterAndRequestForContracts();
		}

		@Override public void onValueReset(Object selectedValue)
		{
			onValueSelected(selectedValue);
		}
	};
}
