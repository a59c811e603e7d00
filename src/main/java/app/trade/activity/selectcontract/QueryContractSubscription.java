/*
 * Keeps the state of a contract search screen across activity changes and turns search callbacks
 * into results that the attached activity shows. searchContracts and startContractSearch send
 * queries through ContractSelectionState. Its callbacks (onSearchResults, onSearchSymbol,
 * onContractChosen, onContractsSelected) store results in shared fields and start inner state
 * tasks. Each task does its work once an activity is available, either handing the stored lists to
 * BaseQueryContractActivity or exiting with the selection. Per-kind request ids match late replies
 * to type-ahead or traditional searches, and comparing the query text drops replies for stale
 * text. Launches go through startIntent, which records the launch so that later attaches are
 * ignored.
 */
package app.trade.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import app.options.capabilities.OptionsUserCapabilitiesHelper;

import app.client.SubscriptionManager;

import app.config.AppServices;
import app.activity.base.Refreshable;

import contract.ContractDetails;
import contract.ContractMessage;
import contract.ContractSelector;

import control.AllowedFeatures;
import control.ContractKey;
import control.Control;
import control.Record;

import app.flags.IntFlags;
import app.flags.MarketDataField;

import app.contract2.BaseOrder;
import app.contract2.ContractDescriptor;
import app.contract2.ContractDetailsOpener;
import app.contract2.ContractSearchResult;
import app.contract2.ContractTag;
import app.contract2.OptionChain;
import app.contract2.SecType;

import app.records.RecordHolder;

import sab.gt.activity.combo.OptionChainActivity;
import sab.gt.activity.combo.webapp.WebAppComboActivity;
import sab.gt.impact.promo.ImpactPromoWebAppType;
import app.impact.search.RecentSearchHelper;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import shared.app.WorkerThreadManager;
import app.trader.shared.options.OptionsUtils;
import app.trader.shared.options.OptionsWizardParams;
import sab.gt.shared.selectcontract.RedirectTarget;
import app.shared.util.RequestCodes;

import app.contract.state.ContractSelectedParcelable;
import app.contract.state.ContractSelectionState;
import app.contract.state.ContractSelectorCallbacks;

import text.CoreUtils;

import app.watchlist.QuotePersistentItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QueryContractSubscription extends ActivityStateHost implements ContractSelectorCallbacks, Refreshable, sab.gt.shared.interfaces.IOptionsUserCapabilitiesHelper {
    /**
     * Progress state started by onLoading, by a non-type-ahead searchContracts call and by
     * startContractSearch. cancelTasks clears it together with typeAheadLoadingTask.
     */
    public final ActivityStateHost.ProgressDialogState typeGroupReset = new ActivityStateHost.ProgressDialogState(true);
    /**
     * Used only by awaitRecordThen, which sets the timeout runnable as this queue's cancel action
     * and then starts the queue state.
     */
    public final PendingRunnableQueue pendingRunnables = new PendingRunnableQueue();
    public final TypeAheadLoadingTask typeAheadLoadingTask = new TypeAheadLoadingTask();
    public final TypeGroupLoadedTask typeGroupLoadedTask = new TypeGroupLoadedTask();
    public final TypeGroupLoadFailedTask typeGroupFailedTask = new TypeGroupLoadFailedTask();
    /**
     * Started by onQuickAddToWatchlist after watchlistMode has been stored, so the launcher can
     * read the requested mode.
     */
    public final ActivityStateHost.ImmediateState quickAddTask = new ContractSelectLauncher(this);
    public final ContractExitTask exitContractTask = new ContractExitTask();
    public final ContractsExitTask exitContractsTask = new ContractsExitTask();
    public final AlraFenTask alraFenTask = new AlraFenTask();
    /**
     * Built with this instance as its callbacks, so every reply to sendSearch or search comes back
     * through the on* methods below.
     */
    public final ContractSelectionState searchController = new ContractSelectionState(this);
    /**
     * Holds results per search scope, in insertion order. It is filled when a type-ahead reply or
     * failure arrives with a non-empty searchScope, and cleared on an unscoped reply or failure.
     */
    public final Map resultsByScope = new LinkedHashMap();
    /**
     * True from startContractSearch until the first search reply or failure arrives. While it is
     * true, that reply is scanned for the contract held in targetContract and selectedContract.
     */
    public boolean awaitingInitialContract;
    public OptionChain targetContract;
    public ContractDetails selectedContract;
    public boolean startedActivity;
    public ContractSelector.QuickAddToWatchlist watchlistMode = ContractSelector.QuickAddToWatchlist.NONE;
    public RecordHolder statusRequest;
    /**
     * Null means unset. onSearchResults resets it to null each time it accepts a reply for the
     * current query.
     */
    public Boolean exactMatchFlag;
    public boolean autoSelected;
    public boolean finishOnExit;
    public RedirectTarget redirectTarget;
    public List watchlistContracts;
    public List traditionalResults;
    public List typeAheadResults;
    public List filteredTypeAheadResults;
    public String typeAheadSearchKey;
    public String traditionalQuery;
    public String typeAheadQuery;
    /**
     * Each of the two request ids below holds the id returned by sendSearch for its kind and goes
     * back to null when a reply of that kind is handled. onSearchResults compares the reply's
     * scope against them.
     */
    public String traditionalRequestId;
    public String typeAheadRequestId;
    public String query;
    public ContractMessage.SearchType searchType;
    /**
     * Passed unchanged to typeGroupLoaded. This class sets it to 1 when a type-ahead reply and a
     * finished traditional search share one query, or when traditional results arrive while
     * filtered type-ahead notes exist; otherwise it sets 0.
     */
    public int listState;
    /**
     * When true, startIntent adds FLAG_ACTIVITY_CLEAR_TOP and keeps the current activity, and
     * openOptionChain re-registers the option chain controller as inactive before launching.
     */
    public boolean reuseTask;
    public boolean returnOnExit;
    public String searchScope;
    /**
     * Conids for the null scope. setDefaultConIds writes these and the per-scope map below,
     * getConIds reads them, and both are dropped when unscoped type-ahead results arrive.
     */
    public int[] defaultConIds;
    public final Map conIdsByKey = new HashMap();
    /**
     * Passed to recordSearch as the source of a recent entry. Each searchContracts call replaces
     * it.
     */
    public String recentSource = "";
    public ContractSelector.QuickAddToWatchlist quickAddMode;
    public OptionsUtils.ComboWebAppStartupMode startupMode = OptionsUtils.ComboWebAppStartupMode.REGULAR;

    public QueryContractSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * The static accessors and call-throughs from here to callComboContractOf read or write one
     * field, or forward to the instance method of the same purpose, for callers that hold the
     * instance.
     */
    public static OptionsUtils.ComboWebAppStartupMode startupModeOf(QueryContractSubscription subscription) {
        return subscription.startupMode;
    }

    public static ContractMessage.SearchType searchTypeOf(QueryContractSubscription subscription) {
        return subscription.searchType;
    }

    public static List filteredTypeAheadOf(QueryContractSubscription subscription) {
        return subscription.filteredTypeAheadResults;
    }

    public static ContractSelector.QuickAddToWatchlist watchlistModeOf(QueryContractSubscription subscription) {
        return subscription.watchlistMode;
    }

    public static RecordHolder statusRequestOf(QueryContractSubscription subscription) {
        return subscription.statusRequest;
    }

    public static ContractSelectionState searchControllerOf(QueryContractSubscription subscription) {
        return subscription.searchController;
    }

    public static TypeGroupLoadedTask typeGroupLoadedTaskOf(QueryContractSubscription subscription) {
        return subscription.typeGroupLoadedTask;
    }

    public static void assignFinishOnExit(QueryContractSubscription subscription, boolean finish) {
        subscription.finishOnExit = finish;
    }

    public static void assignStartedActivity(QueryContractSubscription subscription, boolean started) {
        subscription.startedActivity = started;
    }

    public static void callStartIntent(QueryContractSubscription subscription, Intent intent) {
        subscription.startIntent(intent);
    }

    public static void callSaveRecentInstrument(QueryContractSubscription subscription, OptionChain chain, String venue) {
        subscription.saveRecentInstrument(chain, venue);
    }

    public static void callOpenOptionChain(QueryContractSubscription subscription, Activity activity, String venue,
            OptionChain chain) {
        subscription.openOptionChain(activity, venue, chain);
    }

    public static void callOpenOptionsCombo(QueryContractSubscription subscription, Activity activity,
            ContractSelector.LegSelection selection, OptionChain chain) {
        subscription.openOptionsCombo(activity, selection, chain);
    }

    public static void callOpenComboWebApp(QueryContractSubscription subscription, Activity activity, String venue,
            OptionChain chain) {
        subscription.openComboWebApp(activity, venue, chain);
    }

    public static SecType callComboContractOf(QueryContractSubscription subscription, OptionChain chain) {
        return subscription.comboContractOf(chain);
    }

    /**
     * Records the chosen instrument in recent searches, keyed by a descriptor picked from the
     * chain or from the controller's selected descriptor. Example: priority 1234 with symbol "X"
     * uses (1234, chain tag); priority -1 with an empty symbol and a selected conid of 5 keeps
     * that conid-5 descriptor; priority -1 with a selected conid of -1 yields null and only logs.
     */
    public final void saveRecentInstrument(OptionChain chain, String venue) {
        int conIdEx = chain.getPriority();
        String symbol = chain.getSymbol();
        // Internal builds skip recording for event contracts and for single-selection chains.
        if (AllowedFeatures.isInternalBuild() && (CoreUtils.stringsEqual(symbol, SecType.EVENT_CONTRACT.getCode()) || chain.isSingleSelection())) {
            return;
        }
        ContractDescriptor descr = new ContractDescriptor(searchController.getSelectedDescriptor());
        // A descriptor with legs is always replaced by the chain's own descriptor, as is any chain
        // that has both a real priority and a symbol.
        if (descr.hasLegs() || (conIdEx != -1 && !CoreUtils.isEmpty(symbol))) {
            descr = new ContractDescriptor(conIdEx, chain.getChainTag());
        } else if (descr.getConId() == conIdEx) {
            descr = conIdEx != -1 ? new ContractDescriptor(conIdEx, chain.getChainTag()) : null;
        }
        Activity activity = this.activity();
        // Nothing is recorded without a descriptor, a non-empty venue and an attached activity;
        // the error log carries the venue in the Symbol slot.
        if (descr == null || !CoreUtils.isNotEmpty(venue) || activity == null) {
            this.logger().err(String.format(".saveToRecentInstruments. Record to recent search was not added. ConidEx:%s, Symbol:%s, Activity:%s", conIdEx, venue, activity));
        } else {
            RecentSearchHelper.Companion.recordSearch(activity, venue, descr, this.recentSource);
        }
    }

    /**
     * Applies a matched contract from the initial lookup. It needs selectedContract set by
     * startContractSearch, because its override flag and value are copied onto the match.
     * Suppression is set from returnOnExit before reset and selectContract run, so the selection
     * is made with the caller's exit mode.
     */
    public final void applyContract(ContractDetails selected, OptionChain chain) {
        selected.setOverride(selectedContract.isOverridden(), selectedContract.getOverrideValue());
        typeGroupLoadedTask.startAction();
        searchController.setSuppressed(returnOnExit);
        searchController.reset();
        searchController.selectContract(chain, selected, quickAddMode);
    }

    public ContractSelectionState getSearchController() {
        return searchController;
    }

    /**
     * A null scope replaces the default conids; any other scope is stored under that key,
     * overwriting an earlier entry for it.
     */
    public QueryContractSubscription setDefaultConIds(String scope, int[] conIds) {
        if (scope == null) {
            defaultConIds = conIds;
        } else {
            conIdsByKey.put(scope, conIds);
        }
        return this;
    }

    public Boolean getExactMatch() {
        return this.exactMatchFlag;
    }

    public QueryContractSubscription setExactMatch(Boolean exact) {
        this.exactMatchFlag = exact;
        return this;
    }

    /** The single search result was chosen for the user (auto-select of a lone result). */
    public boolean isAutoSelected() {
        return this.autoSelected;
    }

    public QueryContractSubscription setAutoSelected(boolean autoSelected) {
        this.autoSelected = autoSelected;
        return this;
    }

    /**
     * Handles a failed search. failedQuery must be non-null because equals is called on it. A
     * pending initial lookup is ended first, with the error shown and the loaded task started. The
     * stored results change only when the failure belongs to the current query.
     */
    @Override
    public void onSearchSymbol(String failedQuery, String message) {
        if (this.awaitingInitialContract) {
            this.onError(message);
            this.typeGroupLoadedTask.startAction();
            this.awaitingInitialContract = false;
        }
        if (failedQuery.equals(this.query)) {
            if (this.searchType == ContractMessage.SearchType.TYPE_AHEAD) {
                // An unscoped type-ahead failure shows an empty type-ahead list and drops
                // traditional, filtered and scoped results; a scoped failure only sets an empty
                // list for that scope.
                if (CoreUtils.isEmpty(this.searchScope)) {
                    this.typeAheadResults = new ArrayList();
                    this.traditionalResults = null;
                    this.filteredTypeAheadResults = null;
                    this.resultsByScope.clear();
                    this.listState = 0;
                } else {
                    this.resultsByScope.put(this.searchScope, new ArrayList());
                }
            } else {
                // A traditional failure keeps the failed text as typeAheadSearchKey and drops the
                // traditional results.
                this.typeAheadSearchKey = failedQuery;
                this.traditionalResults = null;
                this.listState = 0;
            }
            this.typeGroupFailedTask.startAction();
        }
    }

    /**
     * Opens the option chain screen for a chain. The recent entry and the chain argument both use
     * the chain's exchange key, while venue is passed on separately. The launch counter comes from
     * the current intent's extra, or -1 when it is absent. activity must be non-null because its
     * intent is read.
     */
    public final void openOptionChain(final Activity activity, String venue, OptionChain chain) {
        ContractDescriptor descriptor = new ContractDescriptor(chain.getPriority(), chain.getChainTag());
        String exchange = chain.getExchangeKey();
        saveRecentInstrument(chain, exchange);
        Intent intent = OptionChainActivity.getStartActivityIntent(
                activity,
                descriptor.getDescriptor(),
                exchange,
                this.comboContractOf(chain).getCode(),
                venue,
                this.searchController.isNotSuppressedFlag(),
                activity.getIntent().getIntExtra("sab.gt.intent.counter", -1)
        );
        // With reuseTask the existing option chain controller is registered again and deactivated
        // before the new screen starts.
        if (this.reuseTask) {
            BaseSubscription chainSubscription = SubscriptionManager.getOptionChainController();
            if (chainSubscription != null) {
                SubscriptionManager.registerSubscription(chainSubscription);
                chainSubscription.setActive(false);
            }
        }
        this.startIntent(intent);
    }

    @Override
    public void onQuickAddToWatchlist(ContractSelector.QuickAddToWatchlist mode) {
        this.watchlistMode = mode;
        this.quickAddTask.startAction();
    }

    /**
     * Opens the options wizard for the chain's priority, using the leg's security type or the
     * OPTIONS code when the leg has none.
     */
    public final void openOptionsCombo(Activity activity, ContractSelector.LegSelection selection, OptionChain chain) {
        String exchange = chain.getExchangeKey();
        saveRecentInstrument(chain, exchange);
        Intent launchIntent = AppServices.optionsIntents().buildIntent(
                activity,
                new OptionsWizardParams(
                        Integer.toString(chain.getPriority()),
                        selection.getLegSecType() != null ? selection.getLegSecType() : SecType.OPTIONS.getCode(),
                        exchange
                )
        );
        this.startIntent(launchIntent);
    }

    /**
     * Opens the combo web app. The startup mode is always REGULAR here, and venue is turned into a
     * SecType through fromCode.
     */
    public final void openComboWebApp(Activity activity, String venue, OptionChain chain) {
        int conIdEx = chain.getPriority();
        String exchange = chain.getExchangeKey();
        String chainTag = chain.getChainTag();
        saveRecentInstrument(chain, exchange);
        Intent intent = WebAppComboActivity.getStartActivityIntent(
                activity,
                OptionsUtils.ComboStartupOptions.create(
                        OptionsUtils.ComboWebAppStartupMode.REGULAR,
                        new ContractDescriptor(conIdEx, chainTag),
                        exchange,
                        this.comboContractOf(chain),
                        SecType.fromCode(venue),
                        true
                ),
                this.searchController.isNotSuppressedFlag()
        );
        this.startIntent(intent);
    }

    public void setListState(int state) {
        this.listState = state;
    }

    /**
     * Checks are ordered, so the first flag that holds wins: other type gives STOCK, then leg type
     * gives INDEX, then main type gives FOREX, and a chain with none of them gives UNKNOWN.
     */
    public final SecType comboContractOf(OptionChain chain) {
        if (chain.hasOtherType()) {
            return SecType.STOCK;
        } else if (chain.hasLegType()) {
            return SecType.INDEX;
        } else {
            return chain.hasMainType() ? SecType.FOREX : SecType.UNKNOWN;
        }
    }

    /**
     * Hands the venue, type and action to ContractDetailsOpener with a new ProgressRunState, which
     * it uses to open the contract with a callback.
     */
    public void requestLoginOrRun(FragmentActivity activity, String venue, String type, Runnable action) {
        new ContractDetailsOpener().openContractWithCallback(new ActivityStateHost.ProgressRunState(), activity, venue, type, action);
    }

    /**
     * Goes through attachActivity, so the attach is ignored after a launch or for activities that
     * are not BaseQueryContractActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        this.attachActivity((AbstractContractSelectActivity)activity);
    }

    public QueryContractSubscription setFinishOnExit(boolean finish) {
        this.finishOnExit = finish;
        return this;
    }

    public boolean isFinishOnExit() {
        return this.finishOnExit;
    }

    /**
     * Stores the selection with the redirect target parsed from the last accepted reply, then
     * starts the exit task that delivers both.
     */
    @Override
    public void onContractsSelected(ContractSelectedParcelable[] selected) {
        ContractsExitTask.setExitContracts(this.exitContractsTask, selected, this.redirectTarget);
        this.exitContractsTask.startAction();
    }

    /**
     * The reload runs on the UI thread and only when the current activity is a
     * ContractSelectActivity.
     */
    @Override
    public void onDismiss() {
        this.postToUi(() -> {
            Activity current = this.activity();
            if (current instanceof ContractSelectActivity cs) {
                cs.reload();
            }
        });
    }

    /**
     * Handles a search reply. The initial-contract scan runs for any reply while
     * awaitingInitialContract is set, whatever its query; the list update below runs only for the
     * current query.
     */
    @Override
    public void onSearchResults(String query, String scope, List results, List notes, String trader) {
        if (this.awaitingInitialContract) {
            List<Pair<ContractDetails, OptionChain>> contracts = new ArrayList();
            boolean applied = false;

            // Only OptionChain entries whose priority equals the target chain's priority are
            // searched for the wanted contract.
            for (BaseOrder entry : (List<BaseOrder>) results) {
                if (!(entry instanceof OptionChain)) {
                    continue;
                }

                OptionChain chain = (OptionChain)entry;
                if (chain.getPriority() != this.targetContract.getPriority()) {
                    continue;
                }

                for (ContractDetails contract : (List<ContractDetails>) chain.getContracts()) {
                    // A contract matches when its entries equal the selected contract's entries
                    // and, for a bag security type, its exchange code also maps to the same
                    // ContractTag.
                    if (contract.getEntries().equals(this.selectedContract.getEntries()) && (!SecType.fromCode(this.selectedContract.getEntries()).isBagInstance() || ContractTag.forKey(this.selectedContract.getExchangeCode()).equals(ContractTag.forKey(contract.getExchangeCode())))) {
                        // Matching group spec (or none on both sides) is applied at once; others are kept as fallback
                        if (!CoreUtils.isNotEmpty(this.selectedContract.getAttachedGroupSpec()) && !CoreUtils.isNotEmpty(contract.getAttachedGroupSpec())
                                || CoreUtils.stringsEqual(this.selectedContract.getAttachedGroupSpec(), contract.getAttachedGroupSpec())) {
                            this.applyContract(contract, chain);
                            applied = true;
                            continue;
                        }
                        contracts.add(new Pair(contract, chain));
                    }
                }
            }

            // Each match with an equal group spec is applied as it is found. If there is none, the
            // first kept fallback in reply order is applied; if there is no match at all, nothing
            // is applied.
            if (!applied && !contracts.isEmpty())
                this.applyContract(contracts.get(0).first, contracts.get(0).second);

            this.awaitingInitialContract = false;
        }

        // Replies for any text other than the current trimmed query are ignored, so a late reply
        // cannot replace results for newer text.
        if (query.equals(this.query)) {
            ContractMessage.SearchType resultType;
            // The kind comes from the reply scope matched against the pending request ids, and
            // falls back to the current searchType. Example: with typeAheadRequestId "A", a reply
            // scoped "A" is handled as TYPE_AHEAD even if a traditional search was sent since.
            if (CoreUtils.stringsEqual(scope, this.typeAheadRequestId)) {
                resultType = ContractMessage.SearchType.TYPE_AHEAD;
            } else if (CoreUtils.stringsEqual(scope, this.traditionalRequestId)) {
                resultType = ContractMessage.SearchType.TRADITIONAL;
            } else {
                resultType = this.searchType;
            }

            switch (resultType) {
                case TYPE_AHEAD:
                    this.typeAheadRequestId = null;
                    if (CoreUtils.isEmpty(this.searchScope)) {
                        this.typeAheadResults = results;
                        this.filteredTypeAheadResults = this.filterTradable(notes);
                        this.resultsByScope.clear();
                        // If the traditional search for the same text has already finished, both
                        // lists are shown (state 1) and both remembered queries are cleared.
                        // Otherwise the stale traditional results are dropped and state 0 is used.
                        if (CoreUtils.stringsEqual(this.typeAheadQuery, this.traditionalQuery) && this.traditionalRequestId == null) {
                            this.listState = 1;
                            this.typeAheadQuery = null;
                            this.traditionalQuery = null;
                        } else {
                            this.traditionalResults = null;
                            this.listState = 0;
                        }

                        // Makes the loaded task's next isDone report true once, before it is
                        // started again below.
                        this.typeGroupLoadedTask.requestRetry();
                        this.defaultConIds = null;
                        this.conIdsByKey.clear();
                    } else {
                        this.resultsByScope.put(this.searchScope, results);
                    }
                    break;
                case TRADITIONAL:
                    this.traditionalRequestId = null;
                    // Placeholder entries are dropped, and every remaining entry is cast to
                    // OptionChain. The list stays null when the reply is null, empty or only
                    // placeholders.
                    List filtered = null;
                    if (results != null && !results.isEmpty()) {
                        for (BaseOrder order : (List<BaseOrder>) results) {
                            if (!order.isPlaceholder()) {
                                if (filtered == null) {
                                    filtered = new ArrayList();
                                }

                                filtered.add((OptionChain)order);
                            }
                        }
                    }

                    this.traditionalResults = filtered;
                    // State 1 shows traditional results beside the filtered type-ahead notes, but
                    // only when such notes exist.
                    if (this.filteredTypeAheadResults != null && !this.filteredTypeAheadResults.isEmpty()) {
                        this.listState = 1;
                    } else {
                        this.listState = 0;
                    }

                    this.typeGroupLoadedTask.requestRetry();
            }

            // After either kind, the exact-match flag is reset, the redirect target is parsed from
            // the trader string, searchType follows the kind of this reply, and the UI task
            // delivers the stored lists.
            this.exactMatchFlag = null;
            this.redirectTarget = RedirectTarget.Companion.parse(trader);
            this.searchType = resultType;
            this.typeGroupLoadedTask.startAction();
        }

    }

    @Override
    public void onLoading() {
        this.typeGroupReset.startAction();
    }

    /**
     * Posted to the UI thread because the message is shown through the attached activity.
     */
    @Override
    public void onError(String message) {
        this.postToUi(() -> this.showErrorNow(message));
    }

    /**
     * Saves the recent instrument unless the chosen quote is a bond, using the listing name when
     * the chain has no exchange key. It then exits with the selection and the current redirect
     * target.
     */
    @Override
    public void onContractChosen(ContractSelectedParcelable selected) {
        OptionChain chain = this.searchController.getTargetChain();
        if (chain != null) {
            QuotePersistentItem item = selected.getQuoteItem();
            String secType = item.getSecType();
            // Bonds are never written to recent searches from this path.
            if (!SecType.BOND.matchesCode(secType)) {
                String exchange = chain.getExchangeKey();
                this.saveRecentInstrument(chain, CoreUtils.isEmpty(exchange) ? item.getListingNameValue() : exchange);
            }
        } else {
            this.logger().err(".finalContractSelected can't save recent instrument");
        }

        ContractExitTask.setExitContract(this.exitContractTask, selected, this.redirectTarget);
        this.exitContractTask.startAction();
    }

    public List getTraditionalResults() {
        return this.traditionalResults;
    }

    public String getQuery() {
        return this.query;
    }

    public int getListState() {
        return this.listState;
    }

    public List getTypeAheadResults() {
        return this.typeAheadResults;
    }

    public Map getResultsByScope() {
        return this.resultsByScope;
    }

    public List getFilteredTypeAhead() {
        return this.filteredTypeAheadResults;
    }

    /**
     * Passes null to clearStateAndNotify, while cancelTasks passes specific tasks. searchContracts
     * and cancelPendingSearches call this before new work.
     */
    @Override
    public void onClear() {
        clearStateAndNotify(null);
    }

    @Override
    public void onAddToWatchlist(List watchlistItems, ContractSelector.QuickAddToWatchlist mode) {
        // The list is stored before posting, so quickAddToWatchlistNow finds it when it runs on
        // the UI thread.
        this.watchlistContracts = watchlistItems;
        this.postToUi(() -> this.quickAddToWatchlistNow(mode));
    }

    @Override
    public void onHidden() {
    }

    public String getTypeAheadSearchKey() {
        return this.typeAheadSearchKey;
    }

    /**
     * Asks for options trading permissions only when an activity is attached. The three callbacks
     * each start a new promo task: a request promo, a pending promo and the pending ad dialog.
     */
    @Override
    public void refresh() {
        AbstractContractSelectActivity current = (AbstractContractSelectActivity)this.activity();
        if (current != null) {
            OptionsUserCapabilitiesHelper.Companion.requestOptionsTradingPermissions(current, new OptionsUserCapabilitiesHelper.Callbacks((new PromoRequestTask(ImpactPromoWebAppType.OPTIONS_REQUEST))::startAction, (new PromoRequestTask(ImpactPromoWebAppType.OPTIONS_PENDING))::startAction, (new PromoPendingTask())::startAction));
        }

    }

    /** Drops the loaded search results (the search text was cleared: the recents show again). */
    public void clearResults() {
        this.traditionalResults = null;
        this.typeAheadResults = null;
        this.filteredTypeAheadResults = null;
        this.resultsByScope.clear();
    }

    /**
     * Starts the loaded task with its flag already set, so that delivery hands over the lists
     * without calling checkEmptyList.
     */
    public void markTypeGroupLoading() {
        this.typeGroupLoadedTask.setLoadingFlag(true);
    }

    @Override
    public void cancelTasks() {
        this.clearStateAndNotify(this.typeGroupReset);
        this.clearStateAndNotify(this.typeAheadLoadingTask);
    }

    /**
     * Forwards each in-flight request id to the dispatcher and clears state once per id, then
     * drops the type-ahead results.
     */
    public void cancelPendingSearches() {
        if (this.traditionalRequestId != null) {
            Control.getInstance().forwardToDispatcher(this.traditionalRequestId);
            this.onClear();
        }
        if (this.typeAheadRequestId != null) {
            Control.getInstance().forwardToDispatcher(this.typeAheadRequestId);
            this.onClear();
        }
        this.typeAheadResults = null;
    }

    /**
     * Starts a new search. The trimmed text becomes the current query, state is cleared, and the
     * loading indicator that matches the kind is started. The other kind's remembered query is
     * kept only when its text is equal, which lets onSearchResults show both lists.
     */
    public void searchContracts(String query, ContractMessage.SearchBy tags, String trader, ContractMessage.SearchType type, String recentSource, String category, String searchScope) {
        this.recentSource = recentSource;
        this.query = query.trim();
        this.searchType = type;
        this.searchScope = searchScope;
        this.onClear();
        this.typeGroupLoadedTask.requestRetry();
        if (ContractMessage.SearchType.TYPE_AHEAD == type) {
            this.typeAheadLoadingTask.startAction();
        } else {
            this.typeGroupReset.startAction();
            this.typeAheadSearchKey = null;
        }

        if (type == ContractMessage.SearchType.TYPE_AHEAD) {
            // A still-pending type-ahead request is forwarded to the dispatcher before it is
            // replaced by the new one.
            if (this.typeAheadRequestId != null) {
                Control.getInstance().forwardToDispatcher(this.typeAheadRequestId);
            }

            this.typeAheadQuery = this.query;
            // Example: after a traditional search for "ibm", a type-ahead for "ibm" keeps
            // traditionalQuery, while a type-ahead for "ib" clears it and the search key.
            if (CoreUtils.stringsNotEqual(this.traditionalQuery, this.typeAheadQuery)) {
                this.traditionalQuery = null;
                this.typeAheadSearchKey = null;
            }
        } else if (type == ContractMessage.SearchType.TRADITIONAL) {
            this.traditionalQuery = this.query;
            if (CoreUtils.stringsNotEqual(this.typeAheadQuery, this.traditionalQuery)) {
                this.typeAheadQuery = null;
            }
        }

        // The returned id is stored for the kind sent; a type that is neither kind leaves both ids
        // unchanged.
        String id = this.searchController.sendSearch(this.query, tags, trader, type, recentSource, category, searchScope);
        switch (type) {
            case TYPE_AHEAD:
                this.typeAheadRequestId = id;
                break;
            case TRADITIONAL:
                this.traditionalRequestId = id;
        }

    }

    /**
     * Starts the lookup for an already chosen contract. It sends "<exchange key>:<priority>", for
     * example "X:1234", as a traditional name search straight to the controller, so query and the
     * request ids are not changed here. The reply is matched in onSearchResults while
     * awaitingInitialContract is true.
     */
    public void startContractSearch(ContractSelector.QuickAddToWatchlist quickAdd, OptionChain chain, ContractDetails selected, BaseQueryContractActivity activity, String trader) {
        this.targetContract = chain;
        this.selectedContract = selected;
        this.awaitingInitialContract = true;
        this.returnOnExit = activity.getReturnOnExit();
        this.quickAddMode = quickAdd;
        this.typeGroupReset.startAction();
        this.searchController.search(chain.getExchangeKey() + ":" + chain.getPriority(), ContractMessage.SearchBy.NAME, null, ContractMessage.SearchType.TRADITIONAL, null, trader);
    }

    /**
     * Waits for the record's first update carrying a market data availability code (the book
     * check reads it), or for 3000 ms, whichever
     * comes first. The timeout reports false. Both paths run on the main looper and each removes
     * the other's pending work, so the callback normally fires once.
     */
    public final void awaitRecordThen(ContractSelectedParcelable selected, ResultCallback callback) {
        // The record is looked up by the selection's label and watched for the three listed market
        // data fields.
        Record record = Control.getInstance().getRecordByConid(selected.getLabel());
        IntFlags fields = new IntFlags(MarketDataField.FieldId0, MarketDataField.FieldId72, MarketDataField.FieldId14);
        this.onLoading();
        Handler handler = new Handler(Looper.getMainLooper());
        // Falls back to a negative result if the record has not answered within 3 seconds
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                record.detachHolder(statusRequest);
                callback.onResult(false);
            }
        };
        // The timeout becomes the cancel action of pendingRunnables before it is posted, so
        // cancelling that state runs the negative path as well.
        PendingRunnableQueue.runPending(this.pendingRunnables, timeout);
        handler.postDelayed(timeout, 3000L);
        // The holder is kept in statusRequest so that either the update path or the timeout can
        // detach it. Updates without a book key are ignored and keep waiting.
        record.subscribe(this.statusRequest = new RecordHolder(updatedRecord -> {
            String status = updatedRecord.getBookKey();
            if (status != null) {
                handler.removeCallbacks(timeout);
                record.detachHolder(this.statusRequest);
                callback.onResult(ContractKey.isBook(status));
            }

        }, fields));
    }

    /**
     * Receives ContractKey.isBook of the first non-null book key, or false when the 3000 ms
     * timeout fires first.
     */
    public interface ResultCallback {
        void onResult(boolean result);
    }

    /**
     * Sets startedActivity before anything else, so attachActivity ignores later attaches even
     * when no activity is attached and nothing is launched. Without reuseTask the current activity
     * may be finished through finishOnExit before the new one starts for REQUEST_START.
     */
    public final void startIntent(Intent intent) {
        this.startedActivity = true;
        if (this.reuseTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Activity current = this.activity();
        if (current != null) {
            if (!this.reuseTask) {
                this.finishActivityIfNeeded(current);
            }

            current.startActivityForResult(intent, RequestCodes.REQUEST_START);
        }
    }

    /**
     * Posts the delivery to the worker thread. deliverIntent then hands it to alraFenTask, which
     * opens it when an activity is ready.
     */
    public final void launchIntentLater(Intent intent, boolean withTab) {
        Runnable launcher = () -> this.deliverIntent(intent, withTab);
        WorkerThreadManager.getWorker().post(launcher);
    }

    public final void launchIntentFor(Intent intent, boolean withTab) {
        this.launchIntentLater(intent, withTab);
    }

    /**
     * The book check's result is passed on as withTab, so a timeout launches without the tab.
     */
    public void launchAfterRecord(Intent intent, ContractSelectedParcelable selected) {
        this.awaitRecordThen(selected, (active) -> {
            this.launchIntentFor(intent, active);
        });
    }

    /**
     * Attaches only BaseQueryContractActivity instances, and only while no launch has been
     * recorded through startedActivity.
     */
    public void attachActivity(AbstractContractSelectActivity activity) {
        if (!this.startedActivity && activity instanceof BaseQueryContractActivity) {
            super.onAttach(activity);
        }

    }

    /**
     * Throws NullPointerException for a null mode and leaves the old mode in place.
     */
    public QueryContractSubscription setStartupMode(OptionsUtils.ComboWebAppStartupMode startupMode) {
        Objects.requireNonNull(startupMode);
        this.startupMode = startupMode;
        return this;
    }

    /**
     * finishOnExit is one-shot: it is cleared before finishing, so a second call does nothing.
     */
    public void finishActivityIfNeeded(Activity activity) {
        if (this.finishOnExit) {
            this.finishOnExit = false;
            activity.finish();
        }

    }

    /**
     * A null scope returns the default conids; an unknown scope returns null.
     */
    public int[] getConIds(String scope) {
        return scope == null ? this.defaultConIds : (int[])this.conIdsByKey.get(scope);
    }

    public QueryContractSubscription setReuseTask(boolean reuse) {
        this.reuseTask = reuse;
        return this;
    }

    public QueryContractSubscription setStartedActivity(boolean started) {
        this.startedActivity = started;
        return this;
    }

    public final void deliverIntent(Intent intent, boolean withTab) {
        AlraFenTask.deliver(this.alraFenTask, intent, withTab);
    }

    /**
     * Shows the message only when an activity is attached; otherwise it is dropped.
     */
    public final void showErrorNow(String message) {
        AbstractContractSelectActivity current = (AbstractContractSelectActivity)this.activity();
        if (current != null) {
            current.showMessage(message);
        }

    }

    public final void quickAddToWatchlistNow(ContractSelector.QuickAddToWatchlist mode) {
        AbstractContractSelectActivity current = (AbstractContractSelectActivity)this.activity();
        if (current != null) {
            current.quickAddToWatchlist(this.watchlistContracts, mode);
        }

    }

    @Override
    public String loggerName() {
        return "QueryContractSubscription";
    }

    /**
     * Keeps the notes whose text maps through SecType.fromCode to a type in getRestrictedTypes, in
     * order. Empty input gives a new empty list, and every element must be a ResultNote.
     */
    public final List filterTradable(List contracts) {
        List allowed = SecType.getRestrictedTypes();
        ArrayList tradable = new ArrayList();

        for (ContractSearchResult.ResultNote note : (List<ContractSearchResult.ResultNote>) contracts) {
            if (allowed.contains(SecType.fromCode(note.getText()))) {
                tradable.add(note);
            }
        }

        return tradable;
    }

    /**
     * Progress state with a settable cancel action. runPending sets the action and then starts the
     * state, in that order, so the action is in place when the state begins.
     */
    public class PendingRunnableQueue extends ProgressDialogState {
        public PendingRunnableQueue() {
            super(true);
        }

        public static void runPending(PendingRunnableQueue queue, Runnable action) {
            queue.runPendingNow(action);
        }

        private void runPendingNow(Runnable action) {
            this.setCancelAction(action);
            this.startAction();
        }
    }

    /**
     * Exit task for a single contract. deliverSelection is reached from ExitTaskBase only after
     * the activity was checked to be a BaseQueryContractActivity, which makes the cast hold.
     */
    public class ContractExitTask extends ExitTaskBase {
        public ContractSelectedParcelable selected;
        public RedirectTarget target;

        public ContractExitTask() {
            super();
        }

        public static void setExitContract(ContractExitTask exitTask, ContractSelectedParcelable selected, RedirectTarget target) {
            exitTask.setExitContractNow(selected, target);
        }

        public final void setExitContractNow(ContractSelectedParcelable selected, RedirectTarget target) {
            this.selected = selected;
            this.target = target;
        }

        @Override
        public void deliverSelection() {
            AbstractContractSelectActivity current = (AbstractContractSelectActivity)QueryContractSubscription.this.activity();
            if (current != null) {
                ((BaseQueryContractActivity) current).exitActivity(this.selected, this.target);
            }
        }
    }

    /**
     * Exit task for a multi-selection. It hands the array and redirect target to exitActivity only
     * when the current activity is a BaseQueryContractActivity.
     */
    public class ContractsExitTask extends ExitTaskBase {
        public ContractSelectedParcelable[] selectedContracts;
        public RedirectTarget target;

        public ContractsExitTask() {
            super();
        }

        public static void setExitContracts(ContractsExitTask exitTask, ContractSelectedParcelable[] selected, RedirectTarget target) {
            exitTask.setExitContractsNow(selected, target);
        }

        public final void setExitContractsNow(ContractSelectedParcelable[] selected, RedirectTarget target) {
            this.selectedContracts = selected;
            this.target = target;
        }

        @Override
        public void deliverSelection() {
            AbstractContractSelectActivity current = (AbstractContractSelectActivity)QueryContractSubscription.this.activity();
            if (current instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) current).exitActivity(this.selectedContracts, this.target);
            }

        }
    }

    /**
     * Shared exit flow. done stays false while the selection is delivered to a query activity, and
     * is true once the task ends without delivery.
     */
    public abstract class ExitTaskBase extends ImmediateState {
        public boolean done;

        public ExitTaskBase() {
            super(false);
        }

        @Override
        public boolean isDone() {
            return this.done;
        }

        @Override
        public void onSettled() {
        }

        @Override
        public void onActivityAvailable() {
            Activity activity = QueryContractSubscription.this.activity();
            if (activity instanceof BaseQueryContractActivity) {
                // finishOnExit is cleared before delivery, so no later startIntent finishes the
                // activity that receives the selection.
                this.done = false;
                QueryContractSubscription.this.finishOnExit = false;
                this.deliverSelection();
                QueryContractSubscription.this.clearStateAndNotify(this);
            } else if (activity != null) {
                this.done = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else {
                this.done = true;
            }

        }

        public abstract void deliverSelection();
    }

    /**
     * Opens an intent from launchIntentLater once an activity is ready, when that activity is a
     * BaseQueryContractActivity. The intent and withTab are kept until then.
     */
    public class AlraFenTask extends ActivityActionState {
        public Intent intent;
        public boolean withTab;

        public AlraFenTask() {
            super();
        }

        public static void deliver(AlraFenTask traderTask, Intent intent, boolean withTab) {
            traderTask.deliverNow(intent, withTab);
        }

        @Override
        public void onActivityReady(Activity current) {
            this.openAlraFen((AbstractContractSelectActivity)current);
        }

        public final void deliverNow(Intent intent, boolean withTab) {
            // While this task is already the current state, a new intent is ignored and the
            // pending one is kept.
            if (QueryContractSubscription.this.getCurrentState() == this) {
                return;
            }

            this.intent = intent;
            this.withTab = withTab;
            this.startAction();
        }

        public void openAlraFen(AbstractContractSelectActivity current) {
            if (current instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) current).openAlraFenIfAvailable(this.intent, this.withTab);
            }

        }
    }

    /**
     * Reports a failed search to the query activity with the current searchType. Under any other
     * activity, or none, it logs and clears itself, so it does not wait for a suitable activity.
     */
    public class TypeGroupLoadFailedTask extends AbstractState {
        public TypeGroupLoadFailedTask() {
            super();
        }

        @Override
        public void onLoadReset() {
        }

        @Override
        public void onLoadDone() {
        }

        @Override
        public void onActivityAvailable() {
            Activity activity = QueryContractSubscription.this.activity();
            if (activity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) activity).typeAheadFailed(QueryContractSubscription.this.searchType);
            } else {
                String message;
                if (activity != null) {
                    message = " is called form activity=" + activity + "[" + activity.getClass().getName() + "];";
                    QueryContractSubscription.this.logger().log("TypeGroupLoadFailed" + message, true);
                } else {
                    QueryContractSubscription.this.logger().err("Activity is null for TypeGroupLoadFailed");
                }

                QueryContractSubscription.this.clearStateAndNotify(this);
            }

        }
    }

    /**
     * Shows the pending ad dialog through the ready activity's support fragment manager.
     */
    public class PromoPendingTask extends ActivityActionState {
        public PromoPendingTask() {
            super();
        }

        @Override
        public void onActivityReady(Activity current) {
            this.showPendingPromo((AbstractContractSelectActivity)current);
        }

        public void showPendingPromo(AbstractContractSelectActivity activity) {
            OptionsUserCapabilitiesHelper.showAdDialog(activity.getSupportFragmentManager());
        }
    }

    /**
     * Shows the promo dialog of the given type through the ready activity's support fragment
     * manager.
     */
    public class PromoRequestTask extends ActivityActionState {
        public final ImpactPromoWebAppType type;

        public PromoRequestTask(ImpactPromoWebAppType type) {
            super();
            this.type = type;
        }

        @Override
        public void onActivityReady(Activity current) {
            this.showPromoNow((AbstractContractSelectActivity)current);
        }

        public void showPromoNow(AbstractContractSelectActivity activity) {
            OptionsUserCapabilitiesHelper.showPromoDialog(activity.getSupportFragmentManager(), this.type);
        }
    }

    /**
     * Delivers the stored result lists to the query activity. loadingFlag limits checkEmptyList to
     * once per startAction, and retryPending makes isDone report true once after requestRetry.
     */
    public class TypeGroupLoadedTask extends AbstractState {
        public boolean loadingFlag;
        public boolean retryPending;

        public TypeGroupLoadedTask() {
            super();
        }

        @Override
        public void onLoadReset() {
        }

        @Override
        public void onLoadDone() {
        }

        /**
         * Reading isDone consumes the retry request: the first call after requestRetry returns
         * true and later calls defer to the base state.
         */
        @Override
        public boolean isDone() {
            if (!this.retryPending) {
                return super.isDone();
            } else {
                this.retryPending = false;
                return true;
            }
        }

        @Override
        public void onActivityAvailable() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)QueryContractSubscription.this.activity();
            if (activity instanceof BaseQueryContractActivity) {
                BaseQueryContractActivity queryActivity = (BaseQueryContractActivity) activity;
                queryActivity.typeGroupLoaded(QueryContractSubscription.this.traditionalResults, QueryContractSubscription.this.typeAheadResults, QueryContractSubscription.this.query, QueryContractSubscription.this.listState, QueryContractSubscription.this.searchType, QueryContractSubscription.this.filteredTypeAheadResults, QueryContractSubscription.this.resultsByScope);
                // The first delivery after startAction also checks for an empty list; repeated
                // deliveries under the same start skip it.
                if (!this.loadingFlag) {
                    this.loadingFlag = true;
                    queryActivity.checkEmptyList();
                }
            } else {
                String message;
                if (activity != null) {
                    message = " is called form activity=" + activity + "[" + activity.getClass().getName() + "];";
                    QueryContractSubscription.this.logger().log("TypeGroupLoaded" + message, true);
                } else {
                    QueryContractSubscription.this.logger().err("Activity is null for TypeGroupLoaded");
                }

                // Under a non-query activity, or none, the task logs and clears itself instead of
                // delivering.
                QueryContractSubscription.this.clearStateAndNotify(this);
            }

        }

        public void requestRetry() {
            this.retryPending = true;
        }

        /**
         * Starts through the base startAction so the given flag survives; the override below would
         * reset it to false.
         */
        public void setLoadingFlag(boolean avoidLoad) {
            this.loadingFlag = avoidLoad;
            super.startAction();
        }

        @Override
        public void startAction() {
            this.loadingFlag = false;
            super.startAction();
        }
    }

    /**
     * Drives the activity's type-ahead loading indicator: on when an activity is available, off
     * when loading is done or the state is cleared.
     */
    public class TypeAheadLoadingTask extends AbstractState {
        public TypeAheadLoadingTask() {
            super();
        }

        @Override
        public void onLoadDone() {
            this.setTypeAheadLoading(false);
        }

        @Override
        public void onActivityAvailable() {
            this.setTypeAheadLoading(true);
        }

        @Override
        public void onLoadReset() {
        }

        @Override
        public boolean clearCurrentState() {
            // Clearing posts the indicator-off step to the UI thread before the base clear runs,
            // so the indicator goes off even when no load-done callback follows.
            QueryContractSubscription.this.postToUi(this::clearLoading);
            return super.clearCurrentState();
        }

        public final void clearLoading() {
            this.setTypeAheadLoading(false);
        }

        private void setTypeAheadLoading(boolean loading) {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity)QueryContractSubscription.this.activity();
            if (activity != null) {
                activity.setTypeAheadLoading(loading);
            }

        }
    }

    public enum ScreenState {
        QUERY_RESULT,
        RECENT_SEARCH,
        UNSPECIFIED,
        TYPE_AHEAD_SEARCH
    }
}
