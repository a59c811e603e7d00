/*
 * Runs a contract search screen and turns the chosen contract into an activity result or a
 * follow-up screen. Edits in the editor start type-ahead queries, spaced at least a pace timeout
 * apart. The Enter key and the IME search action start a full search. Empty text shows recent
 * searches. Results come back through typeGroupLoaded, which sets the screen state and calls the
 * subclass hooks. A picked contract goes through exitActivity and finishExit, which build the
 * result intent from the contract and from the launch extras. initExtras must read those extras
 * before onCreateGuarded or onNewIntentGuarded uses them.
 */
package app.trade.activity.selectcontract;

import app.config.AppServices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import contract.ContractDetails;
import contract.ContractMessage;
import contract.ContractSelector;

import control.Control;
import control.Record;

import app.activity.base.CollapseController;
import sab.gt.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import sab.gt.app.R;
import sab.gt.app.TwsApp;
import app.impact.search.RecentSearchHelper;
import app.shared.activity.base.ActivityEventHandler;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import sab.gt.shared.selectcontract.RedirectTarget;
import app.shared.ui.SimpleTextWatcher;
import app.shared.ui.TwsToolbar;
import app.shared.util.BaseUIUtil;
import app.shared.util.RequestCodes;
import app.shared.util.WebHtmlUtil;
import app.shared.web.WebAppParams;

import ssoserver.SsoAction;

import sso.AssoAuthenticator;

import app.contract.state.ContractSelectedParcelable;

import text.CoreUtils;

import utils.DelayedTask;
import utils.TextSpanUtils;

import app.contract2.BaseOrder;
import app.contract2.ContractDescription2;
import app.contract2.ContractSearchResult;
import app.contract2.ContractTag;
import app.contract2.OptionChain;
import app.contract2.SecType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Pattern;

public abstract class BaseQueryContractActivity extends AbstractContractSelectActivity {
	/**
	 * Bundle key under which onSaveInstanceStateGuarded stores the screen state and
	 * onRestoreInstanceStateGuarded reads it back.
	 */
	protected static final String BUNDLE_LIST_VIEW_MODE = "BUNDLE_LIST_VIEW_MODE";
    /** Type-ahead pace timeout in milliseconds */
    public static final int TYPE_AHEAD_PACE_TIMEOUT = 1000;

	/**
	 * Current screen state. setScreenState changes it only after the subclass hook has run.
	 * query() sets it straight to UNSPECIFIED and skips the hook.
	 */
	private QueryContractSubscription.ScreenState m_screenState;

	/**
	 * Order side read from the launch extras and copied to the result intent when non-null. After
	 * initExtras reads a non-null extras bundle, this is never null, because Bundle.getChar
	 * returns a primitive char (zero when the key is absent).
	 */
	private Character m_orderSideExtras;
	/**
	 * When true, finishExit collapses back to the navigation root before opening the redirect
	 * screen, and it does not call finish() itself.
	 */
	private boolean m_collapseStackOnExit;
	/**
	 * Primary sec type filter used by the one-argument filterDerivatives. Reset to null on every
	 * initExtras call.
	 */
	private String[] m_secTypeFilter;
	/**
	 * Secondary filter, compared with each derivative's exchange code. It only takes effect when
	 * the primary filter is non-empty.
	 */
	private String[] m_secTypeFilterSecondary;
	/**
	 * Sec types for company-name search from the launch extras. When non-null, createSearchFilter
	 * uses it in place of the user's stored filter string.
	 */
	private String m_companySearchSecTypes;
	/**
	 * Query to put in the editor and search for at once when the screen is created or receives a
	 * new intent.
	 */
	private String m_contractQuery;
	/**
	 * Passed on to every search request and to the contract search started from a derivative
	 * click.
	 */
	private String m_fundFamilyConidEx;
	/**
	 * Chooses the result code in finishExit (RESULT_OK when true), and whether finishExit opens a
	 * redirect screen (it does only when false).
	 */
	private boolean m_returnOnExit;
	private String m_mirrorData;
	/**
	 * Title from the launch extras. It takes priority over the redirect target's title in
	 * selectContractTitle.
	 */
	private String m_selectContractTitle;
	/**
	 * Redirect target from the launch extras. It wins over a subactivity's target in
	 * mergeRedirectTargets unless it is the default.
	 */
	private RedirectTarget m_redirectTarget;
	/**
	 * Bundle from the launch extras that finishExit hands back unchanged under the same key.
	 */
	private Bundle m_extraBundle;

	/** Last time when a type-ahead query has been sent. */
	private long m_lastTypeAheadQueryTime;
	/** Pending the type ahead query request task. */
	private TimerTask m_typeAheadPaceTask;

	/**
	 * A last query time of zero makes the first type-ahead query run at once, because the elapsed
	 * time is then far above the pace timeout.
	 */
	public BaseQueryContractActivity() {
		m_screenState = QueryContractSubscription.ScreenState.UNSPECIFIED;
		m_lastTypeAheadQueryTime = 0;
	}

	/**
	 * Cancels pending type-ahead pacer task.
	 */
	private void cancelTypeAheadPaceTask() {
		// Cancelling a task that has already run or been cancelled does no harm, so this can be
		// called whenever the text changes.
		if(m_typeAheadPaceTask != null) {
			m_typeAheadPaceTask.cancel();
		}
	}

	/**
	 * Executes type-ahead search for the editor text.
	 * If the previous query was sent less than the pace
	 * timeout ago, the search is put on to the next
	 * available pace instead
	 */
	private void executeTypeAheadSearch() {
		// The text is captured now, and a delayed task searches exactly this text. Because every
		// newer call cancels the older task, only the latest text gets searched.
		final String text = editor().getText().toString();

		// Keeps at most one pending pacer task, so a burst of keystrokes produces a single delayed
		// query.
		cancelTypeAheadPaceTask();

		// Example: with the last query sent at t=5000 and now at t=5400, sinceLast is 400. That is
		// not above 1000, so the search is scheduled 600 ms later. At exactly 1000 it is still
		// delayed, by zero.
		final long sinceLast = System.currentTimeMillis() - m_lastTypeAheadQueryTime;

		// If the pace is less than type ahead pace timeout, delay the query
		if(sinceLast > TYPE_AHEAD_PACE_TIMEOUT) {
			executeTypeAheadSearch(text);
		} else {
			m_typeAheadPaceTask = new TimerTask() {
				/** Prevents from running callback after it is cancelled. */
				private boolean cancelled;

				@Override
				public boolean cancel() {
					cancelled = true;
					return super.cancel();
				}

				/** Executes type-ahead search in UI thread. */
				private void executeSearchIfCurrent(String textParam) {
					// Ignore if cancelled
					if(cancelled) {
						return;
					}
					executeTypeAheadSearch(textParam);
				}

				@Override
				public void run() {
					// Ignore if cancelled
					if(cancelled) {
						return;
					}
					runOnUiThread(() -> executeSearchIfCurrent(text));
				}
			};

			// The delay is the time left in the current pace window: TYPE_AHEAD_PACE_TIMEOUT minus
			// the time since the last query, between 0 and 1000 ms.
			DelayedTask.schedule("TypeAhead pacer", TYPE_AHEAD_PACE_TIMEOUT - sinceLast,
				m_typeAheadPaceTask);
		}

	}

	/**
	 * Subclass hook that applies a state to the UI. It runs before the field is updated, so
	 * screenState() still returns the old state while it runs.
	 */
	public abstract void setScreenStateInt(QueryContractSubscription.ScreenState state);

	public void setScreenState(QueryContractSubscription.ScreenState uiState) {
		setScreenStateInt(uiState);
		this.m_screenState = uiState;
	}

	public abstract EditText editor();
	public abstract void checkEmptyList();
	public abstract void toggleVisibilities(Editable editable);
	/**
	 * No-op by default. query() calls it through typeGroupLoaded with a null list, a null search
	 * text and zero, so overrides must accept those.
	 */
	public void queryLoaded(List<OptionChain> contracts, String searchText, int searchType) {}

	public void recentLoaded() {}

	public abstract SecType requiredDerivativeSecType();
	public abstract String requiredDerivativeString();

	public abstract void typeAheadLoaded(List<BaseOrder> baseOrders,
		List<ContractSearchResult.ResultNote> resultNotes, Map<String, List<BaseOrder>> searchIds);

	public abstract void typeAheadFailed(ContractMessage.SearchType currentSearchType);

	/**
	 * Picks the screen state for an arrived result. A RECENT_SEARCH state wins over the search
	 * type, and TYPE_AHEAD goes to the type-ahead hook. Anything else, including a null search
	 * type, becomes QUERY_RESULT. query() also calls this with null lists, so the hooks must
	 * handle nulls.
	 */
	public void typeGroupLoaded(List<OptionChain> results,
			List<BaseOrder> baseOrders, String searchTerm, int searchType,
			ContractMessage.SearchType currentSearchType, List<ContractSearchResult.ResultNote> resultNotes,
			Map<String, List<BaseOrder>> searchIds) {

		QueryContractSubscription.ScreenState currScreenState = m_screenState;
		if(currScreenState == QueryContractSubscription.ScreenState.RECENT_SEARCH) {
			// Re-applies the same state so the subclass hook runs again before recentLoaded.
			setScreenState(currScreenState);
			recentLoaded();
		} else if(ContractMessage.SearchType.TYPE_AHEAD.equals(currentSearchType)) {
			setScreenState(QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH);
			typeAheadLoaded(baseOrders, resultNotes, searchIds);
		} else {
			setScreenState(QueryContractSubscription.ScreenState.QUERY_RESULT);
			queryLoaded(results, searchTerm, searchType);
		}
	}

	public final List<OptionChain> filterDerivatives(List<OptionChain> optionChains) {
		return filterDerivatives(optionChains, m_secTypeFilter, m_secTypeFilterSecondary);
	}

	/* returns option chains without the derivatives that match the sec type filters */
	public final List<OptionChain> filterDerivatives(List<OptionChain> optionChains, final String[] secTypeFilter,
			final String[] secTypeSecondaryFilter) {
		// With no primary filter, the same list instance comes back unfiltered, even when a
		// secondary filter is set.
		if (optionChains == null || secTypeFilter == null || secTypeFilter.length == 0) {
			return optionChains;
		}

		final List<OptionChain> filteredChains = new ArrayList<>();

		for (OptionChain optionChain : optionChains) {
			List<ContractDetails> filteredDerivatives = new ArrayList<>();
			final List<ContractDetails> derivatives = optionChain.getContracts();

			for (ContractDetails derivative : derivatives) {
				// True means the derivative matched a filter and is left out of the result.
				boolean passedFilter = false;
				for (String secTypeFilterItem : secTypeFilter) {
					if (secTypeFilterItem.equals(derivative.getEntries())) {
						// filter out this sectype
						passedFilter = true;
						break;
					}
				}
				if (secTypeSecondaryFilter != null) {
					for (String secTypeFilterItem : secTypeSecondaryFilter) {
						// An item that equals the default tag drops every derivative whose
						// exchange code is not the secondary tag. For example, the filter
						// {defaultTag} drops a derivative with a null exchange code but keeps one
						// tagged secondaryTag.
						if (secTypeFilterItem.equals(derivative.getExchangeCode())
								|| (secTypeFilterItem.equals(ContractTag.defaultTag.toString()) && !ContractTag.secondaryTag
								.toString().equals(derivative.getExchangeCode()))) {
							passedFilter = true;
							break;
						}
					}
				}
				if (!passedFilter) {
					filteredDerivatives.add(derivative);
				}

			}
			// Chains with no surviving derivatives are left out. Each surviving chain is a new
			// OptionChain built from the original and given only the kept derivatives, and the
			// input chains are not changed here.
			if (!filteredDerivatives.isEmpty()) {
				OptionChain newOptionChain = new OptionChain(optionChain);
				newOptionChain.addContracts(filteredDerivatives);
				filteredChains.add(newOptionChain);
			}
		}
		return filteredChains;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		if (intent != null) {
			// Extras are read first because m_contractQuery and the filters below depend on them.
			initExtras(intent);
		}

		// The returned subscription is not used here; the call is made before any listener or
		// search can reach the subscription.
		getSubscription();

		TwsToolbar twsToolbar = getTwsToolbar();
		if (twsToolbar != null) {
			twsToolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
		}

		// The Enter key and the IME search action both hide the keyboard and run the full search
		// instead of type-ahead.
		editor().setOnKeyListener(m_keyListener);
		editor().setOnEditorActionListener((TextView v, int keyCode, KeyEvent keyEvent) -> {
			if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
				BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor().getWindowToken());
				executeSearch();
				return true;
			}
			return false;
		});

		// if constructed with query populated jam it in and execute search
		if (m_contractQuery != null) {
			editor().setText(m_contractQuery);
			executeSearch();
		}

		// Created once here, added in onResumeGuarded and removed in onPause, so edits trigger
		// searches only while the screen is resumed.
		m_searchTextWatcherAdapter = new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// preventTextChangeListener(true) lets callers change the text without starting a
				// search. toggleVisibilities still runs below.
				if (!m_preventTextChangeListener) {
					String keyword = editable.toString();
					boolean isEmpty = CoreUtils.isEmpty(keyword);

					// Non-empty text goes to the paced type-ahead only when the cache manager
					// enables it. Empty text, or any text with type-ahead off, clears results,
					// shows recents and cancels any pending pacer task.
					if (!isEmpty && Control.getInstance().getCacheManager().typeAheadSearchEnabled()) {
						executeTypeAheadSearch();
					} else {
						getSubscription().clearResults();
						executeRecentSearch();
						editor().requestFocus();
						cancelTypeAheadPaceTask();
					}
				}
				toggleVisibilities(editable);
			}
		};
	}

	public abstract void executeSearch();

	/**
	 * Only changes the state. The subclass hook shows the recent list.
	 */
	public void executeRecentSearch() {
		setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
	}


	public boolean hasRecents() {
		// Recent searches are stored per requiredDerivativeString key, so each derivative mode has
		// its own list.
		RecentSearchHelper helper = RecentSearchHelper.Companion.forSearchKey(TwsApp.getInstance().getApplicationContext(), requiredDerivativeString());
		List<?> searches = helper.getRecentRecords();
		return  searches.size() > 0;
	}

	@Override
	public void onResumeGuarded() {
		getSubscription().setStartedActivity(false);

		// Paired with the removal in onPause, so the watcher is never registered twice across
		// resume cycles.
		editor().addTextChangedListener(m_searchTextWatcherAdapter);

		setTypeAheadLoading(false);

		super.onResumeGuarded();

		// A screen returning to the foreground goes back to recents unless it was showing query or
		// type-ahead results. Those stay as they were.
		QueryContractSubscription.ScreenState state = m_screenState;
		if (state != QueryContractSubscription.ScreenState.QUERY_RESULT && state != QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH) {
			executeRecentSearch();
		}

		toggleVisibilities(editor().getText());
	}

	@Override
	public void onPause() {
		editor().removeTextChangedListener(m_searchTextWatcherAdapter);
		super.onPause();
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// A cancelled child result, unless it used NO_REFRESH_ON_CANCEL, either finishes this
		// screen when the subscription says to, or marks results as loading again when results
		// were being shown.
		if (requestCode != RequestCodes.NO_REFRESH_ON_CANCEL && resultCode == RESULT_CANCELED) {
			QueryContractSubscription subscription = getSubscription();
			if (subscription.isFinishOnExit()) {
				subscription.finishActivityIfNeeded(this);
			} else {
				QueryContractSubscription.ScreenState state = m_screenState;
				if (state != QueryContractSubscription.ScreenState.RECENT_SEARCH && state != QueryContractSubscription.ScreenState.UNSPECIFIED) {
					subscription.markTypeGroupLoading();
				}

			}
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}

	public boolean hasRedirect() {
		// True when the launch extras named any redirect target other than the default.
		return !RedirectTarget.Companion.isDefault(m_redirectTarget);
	}

	/**
	 * Default keeps the normal finishExit path. Subclasses that return true get the fall-through
	 * case passed to redirect() instead.
	 */
	public boolean handleRedirect(RedirectTarget redirectTarget) {
		return false;
	}


	/**
	 * Called instead of finishExit when the finish intent
	 * is crafted in a subactivity and it is necessary
	 * to merge global m_redirectTarget to it
	 * (global m_redirectTarget has the most priority)
	 *
	 * @param selectedContract contract info
	 * @param target current redirect target of a subactivity
	 */
	public final void exitActivity(ContractSelectedParcelable selectedContract, RedirectTarget target) {
		// The launch target takes priority; the subactivity's target is used only when the launch
		// target is the default.
		exitActivityInt(selectedContract, mergeRedirectTargets(m_redirectTarget, target));
	}

	/**
	 * Same as the previous one but for an array of contracts; only the first one is used
	 */
	public final void exitActivity(ContractSelectedParcelable[] selectedContracts, RedirectTarget target) {
		// The array must be non-empty; an empty array throws ArrayIndexOutOfBoundsException here.
		exitActivityInt(selectedContracts[0], mergeRedirectTargets(m_redirectTarget, target));
	}

	private void exitActivityInt(ContractSelectedParcelable selectedContract, RedirectTarget redirectTarget) {

		// Event contracts open in the web app through an SSO browser, with the underlying conid as
		// a parameter. The screen finishes without setting a result.
		if (SecType.isEventContract(SecType.fromCode(selectedContract.secType())) && Control.getInstance().getCacheManager().openEventContractsInWebApp()) {
			SsoAction action = SsoAction.forEventTrader();
			Map<String, String> params = Collections.singletonMap("underlying_conid", selectedContract.getRecord().getUnderlyingConid());
			action.addParams(params);
			AssoAuthenticator.openSsoBrowser(this, action);
			finish();
			return;
		}

		// Convert contract data to intent to finish the activity
		Intent finishIntent = new Intent();
		// The whole parcelable goes back along with the separate string extras added by
		// putContractExtras.
		finishIntent.putExtra("sab.gt.contractdetails.data", selectedContract);
		putContractExtras(finishIntent, selectedContract);
		if (m_orderSideExtras != null) {
			finishIntent.putExtra("sab.gt.act.contractdetails.orderSide", m_orderSideExtras);
		}
		if (CoreUtils.isNotEmpty(m_mirrorData)) {
			finishIntent.putExtra("sab.gt.form.selectcontract.mirror_data", m_mirrorData);
		}

		// For the tax optimizer, the start intent replaces the result intent. The order side and
		// mirror data extras added above are not passed on.
		if (redirectTarget == RedirectTarget.TAX_OPTIMIZER) {
			Intent taxOptimizerStartIntent = getTaxOptimizerStartIntent(selectedContract);
			finishExit(taxOptimizerStartIntent, redirectTarget, m_returnOnExit);
		} else if (redirectTarget == RedirectTarget.OPTIONS) {
			// the options screen's extras for the contract (on its exchange) go with the result
			Intent optionsIntent = AppServices.optionsNavigator().createComboIntentForContract(this, selectedContract, selectedContract.getExchange());
			if (optionsIntent != null) {
				finishIntent.putExtras(optionsIntent);
				finishExit(finishIntent, redirectTarget, m_returnOnExit);
			}
		} else if (redirectTarget == RedirectTarget.BOOK_TRADER) {
			// Book trader launching is left to the subscription, which gets the prepared result
			// intent.
			getSubscription().launchAfterRecord(finishIntent, selectedContract);
		} else {
			// This branch passes the launch field m_redirectTarget to finishExit, not the merged
			// redirectTarget argument.
			if (handleRedirect(redirectTarget)) {
				redirect(finishIntent, selectedContract, redirectTarget);
			} else {
				finishExit(finishIntent, m_redirectTarget, m_returnOnExit);
			}
		}
	}

	/**
	 * Builds the web app start intent from the contract's conid, its record's currency and a label
	 * built from the record. The last two arguments are null.
	 */
	private Intent getTaxOptimizerStartIntent(ContractSelectedParcelable selectedContract) {
		int conid = selectedContract.conidEx().conid();
		Record record = selectedContract.getRecord();
		String currency = record.getCurrency();
		String label = ContractDescription2.describeRecord(record);

		return TaxOptimizerWebAppActivity.getStartIntent(this, conid, label, currency, null, null);
	}

	// sets the result and, unless returning to the parent, opens the redirect target
	public final void finishExit(Intent intent, RedirectTarget redirectTarget, boolean returnToParent) {
		m_returnOnExit = returnToParent;
		Bundle bundle = m_extraBundle;

		if (bundle != null) {
			intent.putExtra("sab.gt.activity.intent.query_contract_extra_bundle", bundle);
		}

		setResult(returnToParent == true?RESULT_OK:RESULT_CANCELED, intent);

		if (!m_returnOnExit) {

			// The conid comes from the conidExchange extra, otherwise from the web app parameters
			// in the extras. An integer conid such as 12345 becomes "12345", and the conidEx
			// string is used only when there is no integer conid.
			String conidEx = intent.getStringExtra("sab.gt.activity.conidExchange");
			if (CoreUtils.isEmpty(conidEx)) {
				Bundle extras = intent.getExtras();
				WebAppParams webAppParams = WebHtmlUtil.getWebAppUrlData(extras);
				if (webAppParams != null) {
					conidEx = webAppParams.getConid() != null ? Integer.toString(webAppParams.getConid()) : null;
					if (CoreUtils.isEmpty(conidEx)) {
						conidEx = webAppParams.getConidExStr();
					}
				}
			}

			// Without a conid no redirect is opened. The result is still set, and the screen still
			// finishes below unless it is collapsing the stack.
			if (!CoreUtils.isNotEmpty(conidEx)) {
				logger().err("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
			} else {
				final String conidExFinal = conidEx;

				/*
				 * Starts the redirect activity on finish.
				 * Field done guards against double calling
				 */
				final Runnable startActivityOnFinishEvent = new Runnable() {
					// Guards against starting the redirect screen twice if the login flow or the
					// collapse handler calls this more than once.
					private boolean done;
					@Override
					public void run() {
						if(!done) {
							done = true;
							// A null target opens the contract details screen.
							Class<?> redirectClass = (redirectTarget != null)?redirectTarget.getRedirectClass():AppServices.activityClasses().contractDetailsActivity();

							intent.setClass(BaseQueryContractActivity.this, redirectClass);
							List<String> extraKeys = null;

							// Copies the extras the target asks for from the launching intent into
							// the redirect intent, leaving out keys the launching intent lacks.
							if (redirectTarget != null) {
								extraKeys = redirectTarget.intentExtrasKeys();
							}
							if (extraKeys != null) {
								Intent originalIntent = getIntent();
								if (originalIntent != null) {
									for (String key: extraKeys) {
										if (originalIntent.hasExtra(key)) {
											intent.putExtra(key, originalIntent.getSerializableExtra(key));
										}
									}
								}
							}

							startActivityOnFinish(intent);
						}
					}
				};

				final String secType = intent.getStringExtra("sab.gt.activity.secType");
				// In collapse mode the navigation stack is collapsed first. The login check and
				// the redirect start from the handler's state change, and this screen is not
				// finished here.
				if(m_collapseStackOnExit) {
					ActivityEventHandler collapseHandler = new ActivityEventHandler() {
						@Override
						public void onActivityStateChanged(Activity activity, boolean ready) {
							QueryContractSubscription subscription = BaseQueryContractActivity.this.getSubscription();
							subscription.requestLoginOrRun(BaseQueryContractActivity.this,
								conidExFinal, secType, startActivityOnFinishEvent);
						}
						@Override
						public boolean isActivityReady(Activity activity) {
							return false;
						}
					};

					CollapseController.getInstance().collapseToNavigationRoot(this, collapseHandler);
				} else {
					QueryContractSubscription subscription = BaseQueryContractActivity.this.getSubscription();
					subscription.requestLoginOrRun(this, conidExFinal, secType, startActivityOnFinishEvent);
				}
			}
		}

		if (!m_collapseStackOnExit) {
			finish();
		}
	}

	/**
	 * No-op by default. It is reached only when a subclass's handleRedirect returns true.
	 */
	public void redirect(Intent intent, ContractSelectedParcelable selectedParcelable, RedirectTarget target) {

	}

	/**
	 * Writes the contract's conidEx, sec type code, order description, short symbol, exchange and
	 * external position holder as string extras. finishExit later reads the conidEx and sec type
	 * from these.
	 */
	private void putContractExtras(Intent finishIntent, ContractSelectedParcelable selectedContract) {
		ContractDescription2 cd = selectedContract.description();
		// contract values the description doesn't carry come from the contract's record
		Record record = selectedContract.getRecord();
		String secTypeCode = cd.secTypeCode();
		SecType secType = SecType.fromCode(secTypeCode);
		String orderSymbol = BaseUIUtil.buildOrderDescription(selectedContract.conidExString(),
				secType, record.getUnderlyingSymbol(), cd.symbol(), cd.expiry(), record.getStrike(), record.getRight());

		finishIntent.putExtra("sab.gt.activity.conidExchange", selectedContract.conidExString());
		finishIntent.putExtra("sab.gt.activity.secType", secTypeCode);
		finishIntent.putExtra("sab.gt.activity.symbol", orderSymbol);
		finishIntent.putExtra("sab.gt.activity.shortSymbol",
				TextSpanUtils.pickSecValue(SecType.fromCode(secTypeCode), cd.symbol(), record.getUnderlyingSymbol()));
		finishIntent.putExtra("sab.gt.activity.exchange",  selectedContract.getExchange());
		finishIntent.putExtra("sab.gt.activity.ext_pos_holder", record.getExtPosHolder());
	}

	@Override
	public void onNewIntentGuarded(Intent intent) {
		// A new intent re-reads the extras, resets the view to recents, then either searches the
		// new query or clears the editor.
		initExtras(intent);
		setScreenState(QueryContractSubscription.ScreenState.RECENT_SEARCH);
		// we need to determine if we should show the query right away
		if (m_contractQuery != null) {
			editor().setText(m_contractQuery);
			executeSearch();
		} else {
			editor().setText("");
		}
	}

	@Override
	public boolean canShowNavigationCes() {
		return false;
	}

	/**
	 * Example: a DEFAULT launch target and an OPTIONS subactivity target give OPTIONS. A
	 * non-default launch target is returned no matter what the subactivity passes.
	 */
	private RedirectTarget mergeRedirectTargets(RedirectTarget origTarget, RedirectTarget curTarget) {
		if(RedirectTarget.Companion.isDefault(origTarget)) {
			return curTarget;
		}

		return origTarget;
	}

	public void startActivityOnFinish(Intent intent) {
		// Started for a result with SELECT_CONTRACT_REDIRECT, so the outcome comes back through
		// onActivityResultGuarded.
		startActivityForResult(intent, RequestCodes.SELECT_CONTRACT_REDIRECT);
	}

	public void onDerivativeClicked(OptionChain optionChain, ContractDetails derivative,
			ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
		// Lets the subscription drive the contract search for the clicked derivative, passing the
		// fund family restriction from the launch extras.
		getSubscription().startContractSearch(quickAddToWatchlist, optionChain, derivative, this, m_fundFamilyConidEx);
	}

	public void openAlraFenIfAvailable(Intent intent, boolean alraFenAvailable) {
		RedirectTarget target;
		if (alraFenAvailable) {
			target = RedirectTarget.BOOK_TRADER;
		} else {
			// The toast is posted to the UI thread so this method can be called from any thread.
			// The screen still exits, with the default target.
			runOnUiThread(() -> Toast.makeText(this, R.string.BOOK_TRADER_NOT_SUPPORTED, Toast.LENGTH_LONG).show());
			target = RedirectTarget.DEFAULT;
		}
		finishExit(intent, target, m_returnOnExit);
	}

	// *** helper methods *** ///

	public final boolean acceptSymbol(final String symbol) {
		// Accepts a symbol that has at least one non-space character. For example "  " is rejected
		// and " a" is accepted. Only the space character counts as blank, so a string of tabs is
		// accepted.
		if (symbol == null || symbol.length() == 0)
			return false;
		for (int i = 0; i < symbol.length(); ++i) {
			char chr = symbol.charAt(i);
			if (chr != ' ')
				return true;
		}

		return false;
	}

	/**
	 * Runs type-ahead search for the given text
	 * and remembers when the query has been sent
	 */
	private void executeTypeAheadSearch(final String text) {
		PersistentSettingsApi userPersistentStorage = UserPersistentStorage.getInstance();
		// The query time is recorded only when a query is actually sent. Rejected text, such as
		// all spaces, does not restart the pace window.
		if (acceptSymbol(text) && userPersistentStorage != null) {
			setTypeAheadLoading(true);
			setScreenState(QueryContractSubscription.ScreenState.TYPE_AHEAD_SEARCH);

			// An empty filter result keeps the search to symbols and sends a null sec type filter.
			String companySearch = createSearchFilter(userPersistentStorage);

			// Allow combined equity/company search if eligible for TYPE_AHEAD and CompanyName search
			Control control = Control.getInstance();
			// Combined symbol and company-name search needs both the cache manager's permission
			// and a non-empty sec type filter.
			ContractMessage.SearchBy searchBy = control.getCacheManager().allowCompanyNameSearch() && CoreUtils.isNotEmpty(companySearch)
					? ContractMessage.SearchBy.SYMBOL_AND_COMPANY
					: ContractMessage.SearchBy.SYMBOL;

			String secTypeFilter = CoreUtils.isNotEmpty(companySearch) ? companySearch : null;

			query(text, searchBy, secTypeFilter, ContractMessage.SearchType.TYPE_AHEAD);

			m_lastTypeAheadQueryTime = System.currentTimeMillis();
		}
	}

	public final String createSearchFilter(PersistentSettingsApi userPersistentStorage) {

		String companySearch = m_companySearchSecTypes;
		if (companySearch == null) {
			companySearch = userPersistentStorage.getSearchFilterString();
		}
		// The result holds the parsed types that are not in SecType.getEnabledTypes(), joined back
		// into a code string.
		List<SecType> list = SecType.parseTypes(companySearch);
		list.removeAll(SecType.getEnabledTypes());
		companySearch = SecType.joinTypeCodes(list);
		return companySearch;
	}

	public void query(String prefixStr, ContractMessage.SearchBy searchBy, String secTypeFilter, ContractMessage.SearchType searchType) {
		// Resetting the state first stops a RECENT_SEARCH state from taking over the
		// typeGroupLoaded call below. That call then switches to the type-ahead or query-result
		// state before the request goes out.
		m_screenState = QueryContractSubscription.ScreenState.UNSPECIFIED;
		typeGroupLoaded(null, null, null, 0, searchType, null, null);
		// The required derivative sec type always comes from the launching intent, not from the
		// fields set by initExtras.
		String requiredDerivativeSecType = getIntent().getStringExtra("sab.gt.selectcontract.required_derivative_sec_type");
		query(prefixStr, searchBy, secTypeFilter, searchType, requiredDerivativeSecType, m_fundFamilyConidEx, null);
	}

	/**
	 * Unlike query(), this leaves the screen state alone and does not call typeGroupLoaded before
	 * searching.
	 */
	public void queryForTypeAheadSecType(String filter, ContractMessage.SearchBy searchBy, 
			String secTypeFilter, ContractMessage.SearchType searchType, String typeAheadSecType) {
		String requiredDerivativeSecType = getIntent().getStringExtra("sab.gt.selectcontract.required_derivative_sec_type");
		query(filter, searchBy, secTypeFilter, searchType, requiredDerivativeSecType, m_fundFamilyConidEx, typeAheadSecType);

	}

	public void query(String prefixStr, ContractMessage.SearchBy searchBy, String secTypeFilter, ContractMessage.SearchType searchType,
					  String secTypeCode, String fundFamilyConidEx) {

		query(prefixStr, searchBy, secTypeFilter, searchType, secTypeCode, fundFamilyConidEx, null);
	}

	/**
	 * Every query overload ends here; a null typeAheadSecType means no type-ahead sec type
	 * restriction.
	 */
	public void query(String prefixStr, ContractMessage.SearchBy searchBy, String secTypeFilter, ContractMessage.SearchType searchType,
			String secTypeCode, String fundFamilyConidEx, String typeAheadSecType) {

		getSubscription().searchContracts(prefixStr, searchBy, secTypeFilter, searchType, secTypeCode, fundFamilyConidEx, typeAheadSecType);
	}

	@Override
	public void onSaveInstanceStateGuarded(Bundle outState) {
		super.onSaveInstanceStateGuarded(outState);
		outState.putSerializable(BUNDLE_LIST_VIEW_MODE, m_screenState);
	}

	@Override
	public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
		super.onRestoreInstanceStateGuarded(savedInstanceState);

		// The state is restored through setScreenState, so the subclass hook applies it to the UI
		// again.
		QueryContractSubscription.ScreenState uiState = (QueryContractSubscription.ScreenState) savedInstanceState
			.getSerializable(BUNDLE_LIST_VIEW_MODE);
		if (uiState != null) {
			setScreenState(uiState);
		}
	}

	// *** READERS *** //

	public boolean getReturnOnExit() {
		return m_returnOnExit;
	}

	public QueryContractSubscription.ScreenState screenState() {
		return m_screenState;
	}

	/**
	 * Uses the explicit title extra, otherwise the redirect target's title, otherwise null.
	 */
	public String selectContractTitle() {
	    String title = m_selectContractTitle;
		
	    if(title == null) {
			if(m_redirectTarget != null) {
				title = m_redirectTarget.title();
			} else {
				title = null;
			}
	    }

		return title;
	}

	public void preventTextChangeListener(boolean prevent) {
		// Lets callers set the editor text from code without starting a type-ahead or recent
		// search.
		this.m_preventTextChangeListener = prevent;
	}

	public void setExpandedItemPositions(String expandPolicy, int[] expandedPositions) {
		getSubscription().setDefaultConIds(expandPolicy, expandedPositions);
	}

	/**
	 * The three filters are cleared on every call. The other fields change only when extras exist,
	 * so with null extras they keep the values from an earlier intent. Missing boolean keys read
	 * as false.
	 */
	public void initExtras(Intent intent) {
		final Bundle extras = intent.getExtras();

		m_secTypeFilter = null;
		m_secTypeFilterSecondary = null;
		m_companySearchSecTypes = null;

		if (extras != null) {
			m_companySearchSecTypes = extras.getString("sab.gt.form.selectcontract.companySearchSecTypes");
			m_returnOnExit = extras.getBoolean("sab.gt.form.selectcontract.returnToParent");
			m_contractQuery = extras.getString("sab.gt.form.selectcontract.contractQuery");
			m_collapseStackOnExit = extras.getBoolean("sab.gt.intent.collapse.stack.on.done", false);
			m_redirectTarget = RedirectTarget.Companion.fromString(extras.getString("sab.gt.selectcontract.redirect_target"));
			m_orderSideExtras = extras.getChar("sab.gt.act.contractdetails.orderSide");
			m_secTypeFilter = extras.getStringArray("sab.gt.form.selectcontract.secTypeFilter");
			m_secTypeFilterSecondary = extras.getStringArray("sab.gt.form.selectcontract.secTypeFilterSecondary");
			m_mirrorData = extras.getString("sab.gt.form.selectcontract.mirror_data");
			m_fundFamilyConidEx = extras.getString("sab.gt.form.selectcontract.fund_family_conidex");
			m_selectContractTitle = extras.getString("sab.gt.selectcontract.title");
			m_extraBundle = extras.getBundle("sab.gt.activity.intent.query_contract_extra_bundle");
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before the superclass back handling, so the caller receives code 10
		// with no data when the screen closes.
		setResult(10);
		super.onBackPressed();
	}

	private final View.OnKeyListener m_keyListener = (v, keyCode, event) -> {
		// Only ACTION_DOWN is handled, so one press of Enter runs a single search and not a second
		// one on key up.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor().getWindowToken());
			executeSearch();
			return true;
		}
		return false;
	};

	public View.OnClickListener typeAheadHintClickListener() {
		// Tapping the type-ahead hint behaves like pressing Enter: it hides the keyboard and runs
		// the full search.
		return v -> {
			BaseUIUtil.hideKeyboardFromBinder(BaseQueryContractActivity.this, editor().getWindowToken());
			executeSearch();
		};
	}

	/**
	 * Builds a case-insensitive fuzzy pattern from only the letters and digits of the filter, each
	 * followed by optional whitespace. Example: "A-1" gives "a\s*1\s*", which matches "a1" and "a
	 * 1". A null filter gives null, and a compile failure is logged and also gives null.
	 */
	public final Pattern createPattern(String filter) {
		Pattern pattern = null;
		if (filter != null) {
			StringBuilder regex = new StringBuilder();
			for (int idx = 0; idx < filter.length(); idx++) {
				char chr = filter.charAt(idx);
				if (Character.isDigit(chr) || Character.isAlphabetic(chr)) {
					regex.append(chr).append("\\s*");
				}
			}
			try {
				pattern = Pattern.compile(regex.toString().toLowerCase()
						.replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0").replaceAll("\\*\\*", "*"));
			} catch (Exception e) {
				logger().err(e);
			}
		}
		return pattern;
	}

	/**
	 * Created in onCreateGuarded and registered only between onResumeGuarded and onPause.
	 */
	private TextWatcher m_searchTextWatcherAdapter;
	/**
	 * Read by the text watcher; when true, text changes skip the search logic.
	 */
	private boolean m_preventTextChangeListener;
}
