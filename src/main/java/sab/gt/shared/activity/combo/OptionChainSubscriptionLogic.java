/*
 * Drives the data side of an option chain screen: it sends contract requests through the Control
 * dispatcher, records each returned request key so unsubscribe can hand them back, and routes
 * every reply to one of the inner ContractCallback processors. The flow starts at requestInitial,
 * whose InitialProcessor parses expiries, strikes, rights, legs and underlyings, loads strike
 * pages and notifies the OptionChainHost. Pages then ask for strikes and leg details, and the
 * first leg-details reply since the last initial request sends one stock-leg request whose outcome
 * turns live updates on or off. Selected legs live in an OptionChain used to build combo,
 * watchlist, quote and order requests. onPause and onResume dereference both record streams
 * without a check, so setPrimaryStream and setSecondaryStream must run first.
 */
package sab.gt.shared.activity.combo;

import android.app.Activity;
import android.content.Intent;

import optionchain.ContractCallback;
import optionchain.ContractRequest;
import optionchain.LegContractDescription;
import optionchain.LegContractsReply;
import optionchain.OptionChainLegData;
import optionchain.OptionChainSelectedLeg;
import optionchain.OptionChain;

import app.config.AppServices;

import app.contract2.ContractDescriptor;
import app.contract2.Right;
import app.contract2.SecType;

import app.contract.state.ContractSelectedParcelable;

import control.ContractKey;
import control.Control;
import control.Record;
import control.SecurityEventType;

import app.flags.BitMask;
import app.flags.MarketDataField;

import optionchain2.OptionChainHost;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;

import app.records.RecordHolder;


import app.shared.activity.base.ActivityStateHost;
import shared.app.WorkerThreadManager;
import app.shared.persistent.DalbeDexRowData;
import app.shared.persistent.DataAvailabilityPersistentItem;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.ui.table.BaseLayoutManager;

import text.CoreUtils;

import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;
import utils.StringVector;

import app.watchlist.QuotePersistentItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OptionChainSubscriptionLogic {
    private final ActivityStateHost host;
    private final ActivityStateHost.ProgressDialogState progress;
    private final StrikePageTracker strikeManager;
    /**
     * Holds the legs the user has picked plus the combo name from the initial reply; combo,
     * watchlist, quote and order actions all read from it.
     */
    private final OptionChain selectionState = new OptionChain();
    private OptionChainHost ui;
    /**
     * The strikes, rights, expiries and underlyings fields are filled by InitialProcessor from
     * separator-joined reply strings; expiries stays null until the first reply, and onResume and
     * loadSettings test it for that.
     */
    private StringVector strikes;
    private StringVector rights;
    private StringVector expiries;
    private StringVector underlyings;
    /**
     * Page key used by refreshSelectedLeg when the cached expiry is absent or no longer among the
     * loaded expiries.
     */
    private String regularExpiry;
    /**
     * One-shot preferred page key set by setSelectedExchange and cleared as soon as
     * refreshSelectedLeg consumes it.
     */
    private String cachedSelectedExpiry;
    private StringVector stocklegs = new StringVector();
    private StringVector legs = new StringVector();
    /**
     * When false while legs are selected, updateViewState shows the combo-legs selection panel
     * instead of the live chain.
     */
    private boolean active;
    /**
     * Reset by requestInitial; the first successful LegDetailsProcessor reply sets it and sends
     * the stock-leg request, so that request goes out once per initial load.
     */
    private boolean ready;
    private String failureMessage;
    /**
     * A non-null value makes onResume skip the automatic initial request; unsubscribe clears it.
     */
    private OnFailAction onFailAction;
    private final String symbol;
    private final String accountId;
    /**
     * Current expiry filter sent with the initial request; seeded from storage in the constructor
     * and replaced by changeExpiry.
     */
    private String expiry;
    private boolean enabled = true;
    private RecordHolder primaryStream;
    private RecordHolder secondaryStream;
    private Record record;
    private String lastSymbol;
    private final String exchange;

    /**
     * Built lazily by getRow and shared by the stock-leg reply, which writes its fields into both
     * sides.
     */
    private OptionChainRow row;

    private String tradingClass;
    private String timePeriod;
    private String strikesSetting;
    private String standardDeviation;
    private boolean display;

    private final List<Object> items = new ArrayList<>();

    /**
     * Posted to the worker after replies and failures to close the progress dialog and make the
     * host redraw.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            progress.dismiss();
            host.notifyStateChanged();
        }
    };

    /**
     * Every key returned by sendRequest is kept here so unsubscribe can pass each one to
     * forwardToDispatcher.
     */
    private final ArrayList<String> requestKeys = new ArrayList<String>();

    /**
     * Set by startLiveUpdates after a successful stock-leg reply of an allowed type and cleared by
     * stopLiveUpdates; isLiveAllowed combines it with isAllowedType.
     */
    private boolean live = false;


    /**
     * The stored expiry is looked up before any request is sent, and loadSettings(true) seeds the
     * strike, deviation, period and class filters without triggering the reset path used by later
     * setting changes.
     */
    public OptionChainSubscriptionLogic(
            final ActivityStateHost host,
            final OptionChainHost view,
            final String symbol,
            final String accountId,
            final String exchange,
            Record record
    ) {
        this.host = host;
        this.ui = view;
        this.progress = host.new ProgressDialogState(true, null);
        this.symbol = symbol;
        this.accountId = accountId;
        this.record = record;
        this.expiry = lookupExchange(symbol);
        this.exchange = exchange;
        this.strikeManager = new StrikePageTracker();
        this.lastSymbol = symbol;

        AppServices.getInstance().registerHost(host);
        loadSettings(true);
    }

    /**
     * Starts from the field ids of the shared layout and appends any extras; for example layout
     * ids [A, B] plus [FA_DELTA] give one mask over all three. An empty extra list leaves only the
     * layout fields.
     */
    public static BitMask fieldMask(final List<Integer> additional) {
        List<Integer> ids = new ArrayList<Integer>(BaseLayoutManager.getInstance().getFieldIds());

        if (!MessageUtils.isEmptyCollection(additional)) {
            ids.addAll(additional);
        }

        return BitMask.fromIds(ids);
    }

    /**
     * With no attached activity nothing changes and the old value is returned. Otherwise the flag
     * is pushed to the page tracker, the selection and the view in that order. Going active hides
     * the legs panel and refreshes the adapter; going inactive pauses the view and lets
     * updateViewState show the panel when legs are selected.
     */
    public boolean setActive(final boolean active) {
        if (host.activity() == null) {
            return this.active;
        }
        this.active = active;
        strikeManager.setAllActive(active);
        selectionState.onBuilderStateChanged(this.active);
        ui.setActive(this.active);
        if (this.active) {
            ui.dismissComboLegsSelection();
            ui.refreshAdapter();
        } else {
            ui.pauseView();
            updateViewState();
        }
        return this.active;
    }

    /**
     * The boolean passed to subscribeListener tells the record whether a secondary stream exists,
     * mirroring the call in unsubscribe and changeSymbol.
     */
    public void resubscribe() {
        if (primaryStream != null) {
            record.subscribeListener(primaryStream, secondaryStream != null);
        }

        if (secondaryStream != null) {
            record.subscribe(secondaryStream);
        }

        AppServices.getInstance().registerHost(host);
        if (host.activity() != null) {
            ui.refreshAdapter();
        }
        MessageUtils.logWithFlag("OptionChain subscribed", true);
    }

    /**
     * Does work only when legs are selected and the chain is inactive, pushing the inactive state
     * to pages, selection and view and then redrawing the current page.
     */
    public void releaseIfIdle() {
        if (!selectionState.isEmpty() && !active) {
            strikeManager.setAllActive(active);
            selectionState.onBuilderStateChanged(active);
            if (host.activity() != null) {
                ui.setActive(active);
            }
            strikeManager.getCurrentPage().refreshView();
        }
    }

    /**
     * Hands every recorded request key back to the dispatcher, detaches both streams from the
     * record and clears onFailAction, so a later onResume with no expiries will request again.
     */
    public void unsubscribe() {
        Control control = Control.getInstance();
        for (String key : requestKeys) {
            control.forwardToDispatcher(key);
        }

        if (primaryStream != null) {
            record.unsubscribeListener(primaryStream, secondaryStream != null);
        }
        if (secondaryStream != null) {
            record.unsubscribe(secondaryStream);
        }
        strikeManager.refreshAllRows();
        this.onFailAction = null;
        MessageUtils.logWithFlag("OptionChain unsubscribed", true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The message and action are kept for the host to read through the getters after ui.onFail;
     * the posted refresh then closes the progress dialog.
     */
    private void failWith(final String message, final OnFailAction onFailAction) {
        this.failureMessage = message;
        this.onFailAction = onFailAction;
        if (host.activity() != null) {
            ui.onFail();
        }
        WorkerThreadManager.getWorker().post(refreshRunnable);
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public OnFailAction getOnFailAction() {
        return onFailAction;
    }

    public OptionChain getSelectionState() {
        return selectionState;
    }

    /**
     * Sends the combo built from the selected legs; on success CompleteComboProcessor turns the
     * reply into a BAG item through addComboToOrder, and on failure it reports through failWith.
     */
    public void validateCombo() {
        final ContractRequest request = ContractRequest.createSimple(
                selectionState.buildComboDescription(),
                fieldMask(Collections.<Integer>emptyList()));

        progress.showProgress();

        sendRequest(request, new CompleteComboProcessor());
    }

    /**
     * Built once per instance. The feed flag decides whether close, high and the third value are
     * copied from the record: a null market data type gives false; a restricted type with features
     * enabled needs non-blank sec type and exchange and an allowed availability entry; any other
     * type gives true. For example a restricted type with a blank sec type leaves feed false, so
     * only the previous close is set.
     */
    public OptionChainRow getRow() {
        if (row == null) {
            row = new OptionChainRow(null);

            String currency = record.getMarketDataType();
            boolean feed = false;
            if (currency != null) {
                if (ContractKey.isRestricted(currency) && AppServices.getFeatures().isEnabled()) {
                    final String secType = record.getSecType();
                    final String recordExchange = record.getExchange();
                    if (CoreUtils.isNotBlank(secType) && CoreUtils.isNotBlank(recordExchange)) {
                        final DataAvailabilityPersistentItem availability =
                                AppServices.getDataStore().getAvailability(recordExchange, secType);
                        feed = availability != null && availability.isAllowed();
                    }
                } else {
                    feed = true;
                }
            }

            // Both the call side (true) and the put side (false) of the row get the same values.
            applyRowSettings(true, feed);
            applyRowSettings(false, feed);
        }
        return row;
    }

    private void applyRowSettings(final boolean isCall,
                                  final boolean feed) {
        row.setPrevClose(symbol, isCall);
        if (feed) {
            row.setClose(record.getClosePrice(), isCall);
            row.setHigh(record.getHighPrice(), isCall);
            row.setOpenPrice(record.getCurrency(), isCall);
        }
    }

    /**
     * Pages are loaded even without an activity, so onResume can reuse them; the view is told only
     * when one is attached.
     */
    private void subscribeComboLegs() {
        strikeManager.loadPages(expiries, underlyings);
        if (host.activity() != null) {
            trySubscribeLegs();
        }
    }

    /**
     * Returns false while expiries have not arrived or no activity is attached, which onResume
     * uses to skip its adapter refresh.
     */
    private boolean trySubscribeLegs() {
        final Activity activity = host.activity();
        if (expiries == null || activity == null) {
            return false;
        }
        // The screen gets the loaded expiries with the stock (covered call) legs, the underlyings
        // and the selected option legs.
        ui.onExpiriesLoaded(expiries, stocklegs, underlyings, legs);
        refreshSelectedLeg();
        return true;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The exchange field is read as a sec type code; only OPTIONS and STOCK codes pass.
     */
    public boolean isAllowedType() {
        return SecType.fromCode(exchange) == SecType.OPTIONS || SecType.fromCode(exchange) == SecType.STOCK;
    }

    public boolean isLiveAllowed() {
        return live && isAllowedType();
    }

    /**
     * Wraps the validated combo id as a single BAG item with the account as underlying and hands
     * it to submitContracts.
     */
    private void addComboToOrder(final String conId, final String desc1, final String desc2) {
        submitContracts(new ContractSelectedParcelable[]{
                new ContractSelectedParcelable(
                        new QuotePersistentItem.QuotePersistentItemBuilder(
                                new ContractDescriptor(conId)
                        ).withUnderlying(accountId)
                                .withSecType(SecType.BAG.getCode())
                                .withDescriptions(null, null, desc2, desc1)
                                .build()
                )
        });
    }

    public abstract void submitContracts(final ContractSelectedParcelable[] contracts);

    public abstract void onLegsLoaded(final String context);

    /**
     * The current expiry is taken as the first leg when expiry is empty and legs exist; for
     * example expiry "" with legs [X, Y] and newExpiry X returns false and changes nothing. On a
     * real change the chain goes inactive, pages reset, a new initial request is sent and the new
     * value is stored under the symbol.
     */
    public boolean changeExpiry(final String newExpiry) {
        final String legX = (CoreUtils.isEmpty(expiry) && !legs.isEmpty()) ? legs.getItem(0) : expiry;
        if (!CoreUtils.stringsEqual(legX, newExpiry)) {
            active = false;
            releaseIfIdle();
            strikeManager.reset();
            this.expiry = newExpiry;
            requestInitial();
            storeExchange(symbol, newExpiry);
            return true;
        }
        return false;
    }

    /**
     * The selection is toggled with the current active flag. A toggled no-strike leg makes every
     * page refresh, and the panel is re-evaluated only when the selection moves between empty and
     * non-empty.
     */
    public boolean updateSelection(
            final OptionChainLegData oldLeg,
            final Right right,
            final String large,
            final boolean rowSelected
    ) {
        final boolean previous = selectionState.isEmpty();
        final boolean result = selectionState.toggleLeg(oldLeg, right, large, active, rowSelected);
        if (result && oldLeg.isNoStrike()) {
            strikeManager.refreshAll();
        }
        if (selectionState.isEmpty() != previous) {
            updateViewState();
        }
        return result;
    }

    /**
     * Strikes and standard deviation come from the global feature map and are replaced by the
     * server value of a matching DalbeDexRowData entry when one exists; time period and trading
     * class come from the per-symbol map. A setting counts as changed when it goes from value to
     * null or to a different value; for example stored "10" and new null is a change.
     */
    public void loadSettings(final boolean initialLoad) {
        final PersistentSettingsApi allSettings = UserPersistentStorage.getInstance();
        if (allSettings != null) {
            final Map<String, String> allFeatureMaps = allSettings.getAllFeatureMaps();
            final Map<String, String> map = allSettings.getFeatureMap(symbol);
            String newStrikes = allFeatureMaps.get("STRIKES");
            if (CoreUtils.isNotBlank(newStrikes)) {
                DalbeDexRowData ViewModelDalbeDexData = DalbeDexRowData.findById("STRIKES",
                        newStrikes);
                if (ViewModelDalbeDexData != null) {
                    newStrikes = ViewModelDalbeDexData.serverValue();
                }
            } else {
                newStrikes = null;
            }

            String newStandardDeviation = allFeatureMaps.get("STANDARD_DEVIATION");
            if (CoreUtils.isNotBlank(newStandardDeviation)) {
                DalbeDexRowData ViewModelDalbeDexData = DalbeDexRowData.findById("STANDARD_DEVIATION",
                        newStandardDeviation);
                if (ViewModelDalbeDexData != null) {
                    newStandardDeviation = ViewModelDalbeDexData.serverValue();
                }
            } else {
                newStandardDeviation = null;
            }

            final String newTimePeriod = map.get("TIME_PERIOD");
            final String newTradingClass = map.get("TRADING_CLASS");
            final String newDisplay = allFeatureMaps.get("DISPLAY");
            final boolean strikesChanged = (this.strikesSetting != null && newStrikes == null) || (newStrikes != null && !newStrikes.equals(this.strikesSetting));
            final boolean standardDeviaionChnaged = (this.standardDeviation != null && newStandardDeviation == null) || (newStandardDeviation != null && !newStandardDeviation.equals(standardDeviation));
            final boolean timePeriodChanged = (this.timePeriod != null && newTimePeriod == null) || (newTimePeriod != null && !newTimePeriod.equals(timePeriod));
            final boolean tradingClassChanged = (this.tradingClass != null && newTradingClass == null) || (newTradingClass != null && !newTradingClass.equals(tradingClass));
            boolean changed = strikesChanged || standardDeviaionChnaged || timePeriodChanged || tradingClassChanged;
            if (strikesChanged) {
                this.strikesSetting = newStrikes;
            }
            if (standardDeviaionChnaged) {
                this.standardDeviation = newStandardDeviation;
            }
            if (timePeriodChanged) {
                this.timePeriod = newTimePeriod;
            }
            if (tradingClassChanged) {
                this.tradingClass = newTradingClass;
            }
            if ((this.stocklegs != null && newDisplay == null) || (newDisplay != null && !newDisplay.equals(this.display))) {
                this.display = Boolean.parseBoolean(newDisplay);
            }
            // The first load only records values; later changes deactivate the chain, reset pages,
            // notify the view and null out expiries and stock legs so the next onResume sends a
            // fresh initial request.
            if (changed && !initialLoad) {
                active = false;
                releaseIfIdle();
                strikeManager.reset();
                ui.onSettingsChanged();
                expiries = null;
                stocklegs = null;
            }
        }
    }

    /**
     * Returns early when the screen is gone, so this is safe to call from non-UI paths such as
     * setActive(false).
     */
    private void updateViewState() {
        if (host.activity() == null) { // UI is destroyed
            return;
        }
        if (!selectionState.isEmpty() && !active) {
            ui.showComboLegsSelection();
        } else {
            ui.dismissComboLegsSelection();
        }
    }

    public String getExchange() {
        return exchange;
    }

    /**
     * Detaching both stream listeners stops record updates from reaching views of a paused screen.
     */
    public void onPause(Activity activity) {
        primaryStream.setListener(null);
        secondaryStream.setListener(null);
        strikeManager.clearAllViews();
    }

    /**
     * Without expiries, an initial request is sent unless a failure action is pending. With
     * expiries, pages are rebuilt if missing and the view is refreshed on the UI thread, errors
     * only logged. Listeners are reattached in both cases.
     */
    public void onResume(Activity activity) {
        if (expiries == null) {
            if (onFailAction == null) {
                requestInitial();
            }
        } else {
            final Activity currentActivity = host.activity();
            if (currentActivity == null) {
                return;
            }
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!strikeManager.hasPages()) {
                            strikeManager.loadPages(expiries, underlyings);
                        }
                        if (trySubscribeLegs()) {
                            ui.refreshAdapter();
                        }
                    } catch (Exception e) {
                        MessageUtils.logErrorWithCause("initUi error: " + e, e);
                    }
                }
            });
        }
        primaryStream.setListener(ui.getHeaderListener());
        primaryStream.setRecord(record);
        secondaryStream.setListener(ui.getPricePanelListener());
        secondaryStream.setRecord(record);
    }

    /**
     * Clearing ready lets the next successful leg-details reply send the stock-leg request again
     * for this load; the reply goes to InitialProcessor.
     */
    private void requestInitial() {
        ready = false;
        strikeManager.resumeAll();
        final InitialProcessor initialProcessor = new InitialProcessor();
        final BitMask fieldMask = BitMask.fromIds(Arrays.asList(MarketDataField.BASIC));
        final ContractRequest request = ContractRequest.createWithFilters(
                symbol, accountId, exchange,
                fieldMask,
                null, expiry, timePeriod, tradingClass);

        sendRequest(request, initialProcessor);

        progress.showProgress();
    }

    /**
     * Called after a successful stock-leg reply; types other than OPTIONS or STOCK fall back to
     * stopLiveUpdates.
     */
    private void startLiveUpdates() {
        if (isAllowedType()) {
            live = true;
            ui.subscribe();
        } else {
            stopLiveUpdates();
        }
    }

    private void stopLiveUpdates() {
        live = false;
        strikeManager.resumeAll();
    }

    public boolean isDisplay() {
        return display;
    }

    /**
     * Builds one watchlist item per selected leg, each typed with the exchange field, and hands
     * the array to submitContracts; an empty selection only logs.
     */
    public void addToWatchlist() {
        if (getSelectionState().isEmpty()) {
            MessageUtils.logError("'addToWatchlist' failed since no selected legs.");
            return;
        }
        List<OptionChainSelectedLeg> selectedLegs = getSelectionState().getLegs();

        ContractSelectedParcelable[] contractSelectedParcelable = new ContractSelectedParcelable[selectedLegs.size()];
        for (int i = 0; i < selectedLegs.size(); i++) {
            final OptionChainSelectedLeg selectedLeg = selectedLegs.get(i);
            contractSelectedParcelable[i] = new ContractSelectedParcelable(new QuotePersistentItem
                    .QuotePersistentItemBuilder(
                    new ContractDescriptor(selectedLeg.getLegData().getLegConidex())
            ).withSecType(exchange).build());
        }

        submitContracts(contractSelectedParcelable);
    }

    /**
     * Uses the last selected leg; a no-strike leg is shown as STOCK, others use the exchange field
     * as sec type. The details screen opens only when an activity is attached.
     */
    public void viewQuoteDetails() {
        if (getSelectionState().isEmpty()) {
            MessageUtils.logError("'viewQuoteDetails' failed since no selected legs.");
            return;
        }
        List<OptionChainSelectedLeg> selectedLegs = getSelectionState().getLegs();
        final OptionChainSelectedLeg selectedLeg = selectedLegs.get(selectedLegs.size() - 1);
        final SecType secType;

        if (selectedLeg.getLegData().isNoStrike()) {
            secType = SecType.STOCK;
        } else {
            secType = SecType.fromCode(exchange);
        }

        ContractSelectedParcelable contractSelectedParcelable = new ContractSelectedParcelable(
                new QuotePersistentItem.QuotePersistentItemBuilder(
                        new ContractDescriptor(selectedLeg.getLegData().getLegConidex())
                )
                        .withUnderlying(accountId)
                        .withSecType(secType.getCode())
                        .build()
        );

        final Activity activityView = host.activity();
        if (activityView != null) {
            final Intent intent = new Intent(activityView, AppServices.getActivityClasses().getContractDetailsActivity());
            intent.putExtra("sab.gt.contractdetails.data", contractSelectedParcelable);
            activityView.startActivity(intent);
        }
    }

    /**
     * Takes the last selected leg like viewQuoteDetails and opens the order screen with size 0.
     */
    public void placeOrder() {
        if (getSelectionState().isEmpty()) {
            MessageUtils.logError("'order' failed since no selected legs.");
            return;
        }
        List<OptionChainSelectedLeg> selectedLegs = getSelectionState().getLegs();
        final OptionChainSelectedLeg selectedLeg = selectedLegs.get(selectedLegs.size() - 1);
        final SecType secType;

        if (selectedLeg.getLegData().isNoStrike()) {
            secType = SecType.STOCK;
        } else {
            secType = SecType.fromCode(exchange);
        }

        ContractSelectedParcelable contractSelectedParcelable = new ContractSelectedParcelable(
                new QuotePersistentItem.QuotePersistentItemBuilder(
                        new ContractDescriptor(selectedLeg.getLegData().getLegConidex())
                )
                        .withUnderlying(accountId)
                        .withSecType(secType.getCode())
                        .build()
        );

        final Activity activityView = host.activity();
        if (activityView != null) {
            final SecurityEventType eventType = selectedLeg.getLegData().getSelectedSide();

            // A SELL leg passes its own event code as the side; every other side, including a null
            // one, becomes 'B'.
            final char side = SecurityEventType.SELL.equals(eventType) ? eventType.getCode() : 'B';
            final Intent intent = new Intent(activityView, AppServices.getActivityClasses().getOrderActivity());
            intent.putExtra("sab.gt.contractdetails.data", contractSelectedParcelable);
            intent.putExtra("sab.gt.act.contractdetails.orderSize", 0);
            intent.putExtra("sab.gt.act.contractdetails.orderSide", side);
            activityView.startActivity(intent);
        }
    }

    /**
     * Same combo request as validateCombo, but CompleteComboOrderProcessor opens the order screen
     * instead of adding to the order.
     */
    public void placeComboOrder() {
        final ContractRequest request = ContractRequest.createSimple(
                selectionState.buildComboDescription(),
                fieldMask(Collections.<Integer>emptyList()));
        progress.showProgress();
        sendRequest(request, new CompleteComboOrderProcessor());
    }

    public RecordHolder getPrimaryStream() {
        return primaryStream;
    }

    public void setPrimaryStream(RecordHolder primaryStream) {
        this.primaryStream = primaryStream;
    }

    public RecordHolder getSecondaryStream() {
        return secondaryStream;
    }

    public void setSecondaryStream(RecordHolder secondaryStream) {
        this.secondaryStream = secondaryStream;
    }

    public StrikePageTracker getStrikeManagerInstance() {
        return strikeManager;
    }

    /**
     * A null or unchanged conidex does nothing. Otherwise both streams leave the old record, the
     * record for the new conidex is fetched and both streams subscribe to it, keeping the same
     * secondary flag as resubscribe.
     */
    public void changeSymbol(String symbolConidex){
        if (symbolConidex != null && !symbolConidex.equals(lastSymbol)) {
            if (primaryStream != null) {
                record.unsubscribeListener(primaryStream, secondaryStream != null);
            }
            if (secondaryStream != null) {
                record.unsubscribe(secondaryStream);
            }
            final Control control = Control.getInstance();
            record = control.getRecordByConid(symbolConidex);
            if (primaryStream != null) {
                record.subscribeListener(primaryStream, secondaryStream != null);
            }
            if (secondaryStream != null) {
                record.subscribe(secondaryStream);
            }
            lastSymbol = symbolConidex;
        }
    }

    private void sendRequest(final ContractRequest contractRequest, final ContractCallback callback) {
        // The key is the request id the dispatcher registers the reply handler under (returned by
        // the send), which unsubscribe hands back to forwardToDispatcher.
        final String createKey = Control.getInstance().sendSubscribeRequest(contractRequest, callback);
        requestKeys.add(createKey);
    }

    /**
     * Reads the per-symbol "exch" value from persistent storage when the cache manager says
     * settings are persistent, returning null if storage is unavailable; otherwise it uses the
     * static in-memory cache.
     */
    private String lookupExchange(final String symbolLegId) {
        if (Control.getInstance().getCacheManager().isPersistentSettings()) {
            final PersistentSettingsApi allSettings = UserPersistentStorage.getInstance();
            if (allSettings != null) {
                return (String) allSettings.getFeatureMap(symbolLegId).get("exch");
            }
            return null;
        } else {
            return exchangeCache.get(symbolLegId);
        }
    }

    /**
     * Sends two requests per page, calls first and then puts, each answered by its own
     * LegDetailsProcessor with the same contract list.
     */
    public void loadLegDetails(final StrikePage listener, final ObjectVector newContracts) {
        loadLegDetailsFor(listener, newContracts, Right.call);
        loadLegDetailsFor(listener, newContracts, Right.put);
    }

    private void loadLegDetailsFor(final StrikePage page, final ObjectVector newcons,
                                   final Right right) {
        // Delta is added to the layout fields for leg detail rows.
        final BitMask fieldMask = fieldMask(Arrays.asList(MarketDataField.FA_DELTA));

        sendRequest(
                ContractRequest.createWithTags(
                        selectionState.getComboName(),
                        accountId,
                        exchange,
                        fieldMask,
                        null,
                        page.getExpiry(),
                        right,
                        newcons),
                new LegDetailsProcessor(page, newcons));
    }

    /**
     * Asks for stock legs under the combo name with the STOCK code in the exchange slot and no
     * expiry, right or contract list; StockLegDetailsProcessor handles the reply.
     */
    private void requestStockLegs() {
        final BitMask fieldMask = fieldMask(Arrays.asList(MarketDataField.FA_DELTA));

        sendRequest(
                ContractRequest.createWithTags(
                        selectionState.getComboName(),
                        accountId,
                        SecType.STOCK.getCode(),
                        fieldMask,
                        null,
                        null,
                        null,
                        null),
                new StockLegDetailsProcessor());
    }

    /**
     * The page's expiry and the current strikes and standard deviation settings filter the reply,
     * which StrikesProcessor loads into that page.
     */
    public void requestStrikes(StrikePage strikePage) {
        final BitMask fieldMask = BitMask.fromIds(Arrays.asList(MarketDataField.BASIC));

        sendRequest(
                ContractRequest.createWithSecType(
                        selectionState.getComboName(),
                        accountId,
                        exchange,
                        strikePage.getExpiry(),
                        fieldMask,
                        null,
                        strikesSetting,
                        standardDeviation
                ),
                new StrikesProcessor(strikePage));
    }

    /**
     * Write-side twin of lookupExchange: persistent settings get the value under "exch" in the
     * symbol's map, otherwise the static cache does.
     */
    private void storeExchange(final String symbolLegId, final String value) {
        if (Control.getInstance().getCacheManager().isPersistentSettings()) {
            final PersistentSettingsApi allSettings = UserPersistentStorage.getInstance();
            if (allSettings != null) {
                final Map<String, String> map = allSettings.getFeatureMap(symbolLegId);
                map.put("exch", value);

                allSettings.putFeatureMap(symbolLegId, map);
            }
        } else {
            exchangeCache.put(symbolLegId, value);
        }
    }

    /**
     * Posts the refresh runnable, closing the progress dialog and redrawing the host.
     */
    public void removeRefresh() {
        WorkerThreadManager.getWorker().post(refreshRunnable);
    }

    /**
     * Without an activity the runnable runs at once on the calling thread instead of being
     * dropped.
     */
    private void runOnUiThread(final Runnable runnable) {
        final Activity activity = host.activity();
        if (activity == null) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Prefers the cached expiry when it is still among the loaded expiries, else the regular one;
     * for example cached X with expiries [X, Y] selects X, and a cached Z selects the regular
     * expiry. The cache is cleared so it applies once.
     */
    private void refreshSelectedLeg() {
        if (host.activity() == null) {
            return;
        }
        String key = expiries.contains(cachedSelectedExpiry) ? cachedSelectedExpiry : regularExpiry;
        cachedSelectedExpiry = null;
        ui.selectPage(key);

        ui.refreshAdapter();
        strikeManager.getCurrentPage().refreshView();
    }

    public void setView(OptionChainHost ui) {
        this.ui = ui;
    }


    /**
     * Returns true only when the stored preference actually changes.
     */
    public boolean setSelectedExchange(String s) {
        if (!CoreUtils.stringsEqual(cachedSelectedExpiry, s)) {
            cachedSelectedExpiry = s;
            return true;
        }
        return false;
    }

    /**
     * Tells the host what to do after a failure: nothing, close the screen, or open settings.
     */
    public enum OnFailAction {NOTHING, CLOSE_SCREEN, OPEN_SETTINGS}

    /**
     * Static, so all instances share it; used only when settings are not persistent.
     */
    private static final Map<String, String> exchangeCache = new ConcurrentHashMap<>(100);

    /**
     * Handles the combo order request: a failure posts the refresh and reports with NOTHING, a
     * success opens the order screen for the combo.
     */
    private class CompleteComboOrderProcessor extends ContractCallback {

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logError("CompleteComboOrderProcessor() string=" + responseMessage);

            WorkerThreadManager.getWorker().post(refreshRunnable);
            failWith(responseMessage, OptionChainSubscriptionLogic.OnFailAction.NOTHING);
        }

        @Override
        public void onContractAnalytics(final String body0, final String ret,
                                        final String desc3,
                                        final String desc4,
                                        final String desc5,
                                        final String comboMultiplier) {
            MessageUtils.logInfo("CompleteComboProcessor.onValidCombo:" +
                    "desc3=" + desc3
                    + ",desc4=" + desc4
                    + ",comboMultiplier=" + comboMultiplier
            );
            // dismiss progress dialog and refresh the host
            WorkerThreadManager.getWorker().post(refreshRunnable);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The combo id becomes a BAG item with the account as underlying and listing
                    // name; the order screen opens with size 0 and side 'B', only if an activity
                    // is attached.
                    ContractSelectedParcelable contractSelectedParcelable = new ContractSelectedParcelable(
                            new QuotePersistentItem.QuotePersistentItemBuilder(
                                    new ContractDescriptor(body0)
                            )
                                    .withUnderlying(accountId)
                                    .withSecType(SecType.BAG.getCode())
                                    .withListingName(accountId)
                                    .withDescriptions(null, desc3, desc4, null)
                                    .build()
                    );
                    final Activity activityView = host.activity();
                    if (activityView != null) {
                        final Intent intent = new Intent(activityView, AppServices.getActivityClasses().getOrderActivity());
                        intent.putExtra("sab.gt.contractdetails.data", contractSelectedParcelable);
                        intent.putExtra("sab.gt.act.contractdetails.orderSize", 0);
                        intent.putExtra("sab.gt.act.contractdetails.orderSide", 'B');
                        activityView.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Handles the combo validation request; success passes the id and the ret and desc3 values to
     * addComboToOrder on the UI thread.
     */
    private class CompleteComboProcessor extends ContractCallback {

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logError("CompleteComboProcessor() string=" + responseMessage);

            WorkerThreadManager.getWorker().post(refreshRunnable);
            failWith(responseMessage, OnFailAction.NOTHING);
        }

        @Override
        public void onContractAnalytics(final String body, final String ret,
                                        final String desc3,
                                        final String desc4,
                                        final String desc5,
                                        final String comboMultiplier) {
            MessageUtils.logInfo("CompleteComboProcessor.onValidCombo: desc3=" + desc3 + ", desc4=" + desc4 + ", comboMultiplier=" + comboMultiplier);
            // dismiss progress dialog and refresh the host
            WorkerThreadManager.getWorker().post(refreshRunnable);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addComboToOrder(body, ret, desc3);
                }
            });
        }
    }

    /**
     * Handles the stock-leg request; its outcome decides whether live updates run.
     */
    private class StockLegDetailsProcessor extends ContractCallback {

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logDebug("StockLegDetailsProcessor.fail() string=" + responseMessage);

            // A failed stock-leg request turns live updates off on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLiveUpdates();
                }
            });
        }

        @Override
        public void onLegContracts(final String body, final String ret,
                                   final String desc1,
                                   final String desc2,
                                   final LegContractsReply desc3) {
            // Live updates start before the reply is inspected, even when it has no contracts.
            startLiveUpdates();

            MessageUtils.logDebug("StockLegDetailsProcessor.onLegDetailsResponse() comboKey=" + body + ", expiries=" + ret + ", callStrikes=" + desc1 + ", right=" + desc2 + ", simpleContracts=" + desc3);

            // The chosen stock leg fills both call and put sides of the shared row; onLegsLoaded
            // is told in every success case.
            if (!desc3.isEmpty()) {
                final LegContractDescription description = pickStockLeg(desc3.getContracts());

                OptionChainRow row = getRow();

                StrikePage.applyAllFields(row, description, true);
                StrikePage.applyAllFields(row, description, false);
            }
            onLegsLoaded("onLegDetailsResponse");
        }

        /**
         * Defaults to the first contract, so it needs at least one; the caller checks the reply is
         * non-empty. With several, the first whose conidex equals the symbol ignoring case wins;
         * for example contracts [S1, S2] with symbol s2 pick S2.
         */
        private LegContractDescription pickStockLeg(final ObjectVector legContracts) {
            LegContractDescription result = (LegContractDescription) legContracts.get(0);
            if (legContracts.size() > 1) {
                for (int i = 0; i < legContracts.size(); i++) {
                    final LegContractDescription description = (LegContractDescription) legContracts.get(i);
                    if (MessageUtils.equalsIgnoreCaseSafe(description.getLegConidex(), getSymbol()) ){
                        result = description;
                        if (MessageUtils.isExtLogEnabled()) {
                            MessageUtils.logDebug(String.format("OptionChainSubscriptionLogic.StockLegDetailsProcessor: received more that one STK legs %s, using %s based on original conidex",
                                    legContracts,
                                    description.getLegConidex()));
                        }
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Handles one call or put detail request for one strike page, remembering the contracts it
     * asked for.
     */
    private class LegDetailsProcessor extends ContractCallback {
        private final StrikePage listener;
        private final ObjectVector requestedConids;

        LegDetailsProcessor(final StrikePage listener, final ObjectVector requestedConids) {
            this.listener = listener;
            this.requestedConids = requestedConids;
        }

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logError("LegDetailsProcessor.fail() string=" + responseMessage);

            // Rows whose strike is among the requested contracts get their received flag toggled
            // before the failure is reported.
            for (final OptionChainRow row : listener.getRows()) {
                if (this.requestedConids.contains(row.getStrike())) {
                    row.toggleReceived();
                }
            }

            failWith(responseMessage, OptionChainSubscriptionLogic.OnFailAction.NOTHING);
        }

        @Override
        public void onLegContracts(final String body, final String ret, final String desc1, final String right,
                                   final LegContractsReply desc3) {
            MessageUtils.logDebug("LegDetailsProcessor.onLegDetailsResponse() comboKey=" + body + ", expiries=" + ret + ", callStrikes="
                    + desc1 + ", right=" + right + ", simpleContracts=" + desc3);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rows are updated for the side the reply names, on the UI thread.
                    listener.updateRows(Right.isCall(right), desc3.getContracts());
                }
            });

            // The first success since the last initial request sends the stock-leg request; later
            // pages skip it.
            if (!ready) {
                ready = true;
                requestStockLegs();
            }
        }
    }

    /**
     * Loads strikes for one page and then moves the record subscriptions to that page's
     * underlying.
     */
    private class StrikesProcessor extends ContractCallback {
        private StrikePage page;

        StrikesProcessor(StrikePage page) {
            this.page = page;
        }

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logError("StrikesProcessor.fail() string=" + responseMessage);

            failWith(responseMessage, OptionChainSubscriptionLogic.OnFailAction.NOTHING);
        }

        @Override
        public void onLegContractDetail(final String body,
                                        final String ret,
                                        final String desc1,
                                        final String desc2,
                                        final String desc3,
                                        final String desc4,
                                        final String desc5,
                                        final String desc6) {
            MessageUtils.logDebug("StrikesProcessor.onStrikesResponse() comboKey=" + body
                    + ", expiries=" + ret
                    + ", rights=" + desc1
                    + ", callStrikes=" + desc2
                    + ", putStrikes=" + desc3
                    + ", atmStrike=" + desc4
                    + ", desc1=" + desc5
                    + ", desc2=" + desc6);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page gets the combo key, call strikes, put strikes and the at-the-money
                    // strike, in that order.
                    page.load(body, desc2, desc3, desc4);
                    changeSymbol(page.getUnderlying());
                }
            });
        }
    }

    /**
     * Handles the initial chain request that every later request depends on.
     */
    private final class InitialProcessor extends ContractCallback {

        @Override
        public void onRequest(final String responseMessage, final int flag) {
            MessageUtils.logError("InitialProcessor.fail() string=" + responseMessage);

            // Flag 1 sends the user to settings; any other failure flag closes the screen.
            failWith(responseMessage, 1 == flag ? OnFailAction.OPEN_SETTINGS
                    : OnFailAction.CLOSE_SCREEN);
        }

        @Override
        public void onContractDetails(final String comboKey,
                                      final String expiryList,
                                      final String strikeList,
                                      final String rightList,
                                      final String regularExpiryValue,
                                      final String exchangeChoices,
                                      final String stockLegList,
                                      final String futUnderlyings) {
            WorkerThreadManager.getWorker().post(refreshRunnable);  //dismiss progress dialog

            MessageUtils.logDebug("InitialProcessor.onInitialResponse() comboKey=" + comboKey + ", expiries=" + expiryList + ", regularExpiry=" + regularExpiryValue
                    + ", exchangeChoices=" + exchangeChoices + ", futUnderlyings=" + futUnderlyings);
            // The combo name is stored before anything else, since strike, leg and stock-leg
            // requests send it.
            selectionState.setComboName(comboKey);

            expiries = StringHelper.splitToVector(expiryList,
                    Control.getInstance().getCacheManager().isPersistentSettings() ? "\u001e" : ";");
            strikes = strikeList != null ? StringHelper.splitToVector(strikeList, "\u001e") : null;
            rights = rightList != null ? StringHelper.splitToVector(rightList, "\u001e") : null;
            regularExpiry = regularExpiryValue;
            legs = StringHelper.splitToVector(CoreUtils.sanitize(exchangeChoices), ";");
            stocklegs = StringHelper.splitToVector(stockLegList,
                    Control.getInstance().getCacheManager().isPersistentSettings() ? "\u001e" : ";");
            underlyings = futUnderlyings != null ? StringHelper.splitToVector(futUnderlyings, "\u001e") : null;

            // Page loading and view updates run on the UI thread, and errors there are only
            // logged.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        subscribeComboLegs();
                    } catch (Exception e) {
                        MessageUtils.logErrorWithCause("initExpiries error: " + e, e);
                    }
                }
            });
        }
    }

}
