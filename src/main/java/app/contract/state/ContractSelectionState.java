/*
 * Holds an in-progress contract choice (symbol, secondary symbol, right, strike, expiry, exchange,
 * trading class, multiplier) on top of CachingContractSelector and turns each change into a cache
 * lookup or a remote load. Strike lists arrive through loadContract or updateOptionLists and end
 * in applyLoadedLists. Per-filter tables arrive through requestLoad or applyTypeGroup and end in
 * applyCachedTable. Both paths apply a result only while it still matches the current selection.
 * Each remote load starts one shared timeout guarded by lock, which the result paths cancel before
 * updating flags. The host hears of state changes mostly through onDismiss, and of errors through
 * onError and onClear.
 */
package app.contract.state;

import contract.ContractData;
import contract.ContractSelector;
import contract.ContractUtils;
import contract.TypeGroupSection;

import control.Control;

import res.StringIds2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import shared.app.BaseTwsPlatform;

import utils.DelayedTask;
import utils.MessageUtils;
import utils.ObjectVector;
import utils.StringHelper;

import app.compat.AndroidResources;

import app.contract2.ContractDescriptor;
import app.contract2.ContractDescription;
import app.contract2.ContractDetails;
import app.contract2.ContractRequestBuilder;
import app.contract2.ContractSearchResult;
import app.contract2.OptionChain;
import app.contract2.SecType;
import app.contract2.BaseOrder;

import app.rules.KeyValue;

import app.watchlist.QuotePersistentItem;

import fix.tag.FieldTags;

import text.CoreUtils;

public class ContractSelectionState extends CachingContractSelector {

    /**
     * Right choices offered to the user. The keys "Call" and "Put" are the values compared with
     * getEffectiveRight. Anything other than "Call" selects the put list.
     */
    public static final KeyValue[] CALL_PUT_TYPES;
    // Fallback cache key used when none of the filter parts is set.
    private static final String NO_DATA_CODES;

    static {
        CALL_PUT_TYPES = new KeyValue[]{
                new KeyValue("Call", AndroidResources.getString(StringIds2.CALL)),
                new KeyValue("Put", AndroidResources.getString(StringIds2.PUT))
        };

        NO_DATA_CODES = joinKeyParts("NO_RIGHT", "NO_STRIKE", "NO_DVD_PROTECT",
                "NO_CLASS", "NO_MULTIPLIER");
    }


    /**
     * Monitor for timeoutTimer, shared by cancelTimeout and the timer callback, so a callback
     * racing a cancel sees the field already cleared.
     */
    private final Object lock = new Object();
    private DelayedTask timeoutTimer;
    private final ContractSelectorCallbacks host;

    /**
     * True from the start of loadDetails until its response is handled on the platform thread.
     * While true, a second loadDetails call returns at once; isWatchFlag exposes it.
     */
    private boolean loadingDetails;

    private String symbol;

    private String secondarySymbol;

    private String right;
    private boolean forceRequest = false;

    private String strike;
    private boolean invalidStrike;
    private String expiry;
    private String exchange;

    private String tradingClass;
    private String multiplier;

    /**
     * The three groups come from the primary, secondary and tertiary groups of a TypeGroupSection
     * in applyTypeGroup. Each is kept only when it has values.
     */
    private TypeGroupSection.TypeGroup underlyingQuote;
    private TypeGroupSection.TypeGroup tradeQuote;
    private TypeGroupSection.TypeGroup modelQuote;
    /**
     * Set while loadContract waits for a strike list. getStrikeOrDefault yields null meanwhile,
     * and a timeout turns it into invalidStrike.
     */
    private boolean requestFailed;
    /**
     * Section label stored as the cache alias of the current table key, so a later cache hit in
     * requestLoad restores it without a new load.
     */
    private String comparisonKey;
    private String statusMessage;
    /**
     * Set while requestLoad waits for a table. getPriceRecord hides the record meanwhile, and a
     * timeout turns it into hasNoData.
     */
    private boolean noDataError;
    private boolean hasNoData;
    private boolean suppressed;
    private boolean secondaryFlag;
    private TypeGroupSection.TypeGroup contractOptions;


    private ContractUtils.ContractSelectedItem selectedContract;
    private JSONObject jsonData;
    private final List watchlistItems = new ArrayList();
    private CachingContractSelector.ContractListItem priceRecord;
    /**
     * Reset to false when loadDetails starts and set to true inside the posted runnable once the
     * response is handled, whether it succeeded or failed.
     */
    private final AtomicBoolean dataReceived = new AtomicBoolean(false);



    /**
     * Reset to false on each loadDetails success. For secondary responses it is then passed boxed
     * into buildIssuerList, so that argument is Boolean.FALSE there.
     */
    private boolean ready;





    public ContractSelectionState(ContractSelectorCallbacks host) { this.host = host; }


    public boolean isForceRequest() {
        return forceRequest;
    }

    public TypeGroupSection.TypeGroup getContractOptions() {
        return this.contractOptions;
    }


    /**
     * Cancels any previous timer first, so at most one timeout is pending for this object. When
     * the timer fires after its 10000L delay, it writes the timeout status and converts whichever
     * wait flags are set.
     */
    private void startTimeout() {
        cancelTimeout();

        timeoutTimer = new DelayedTask("TIMEOUT", 10000L, 0L, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // cancelTimeout nulls the field under the same lock, so a timer that fires
                    // after being cancelled leaves the status and flags alone. onDismiss below
                    // still runs either way.
                    if (timeoutTimer != null) {

                        ContractSelectionState.this.statusMessage = AndroidResources.getString(StringIds2.REQUEST_TIMEOUT);
                        if (noDataError) {
                            hasNoData = true;
                        }

                        if (requestFailed) {

                            invalidStrike = true;
                        }
                    }

                    host.onDismiss();
                }

            }
        });

        timeoutTimer.start();
    }

    /**
     * For futures only, drops the cached sub-table keyed by the current exchange alone for the
     * current symbol pair. It then clears the trade and model groups and the trading class and
     * multiplier, keeping the underlying group and exchange.
     */
    public void resetSelection() {
        if ((MessageUtils.equalsIgnoreCaseSafe(this.getSelector().getSecType(), SecType.FUTURES.getCode()))) {

            ContractCacheEntry cache = getCached(new ContractRequestBuilder()
                    .setAccount(getEffectiveSymbol())
                    .setExchange(this.getEffectiveSecondarySymbol())
                    .setContractType(getContractType()));

            if (cache != null) {
                cache.removeSubGroup(joinKeyParts(null, null,
                        this.getExchange(), null, null));
            }
        }

        tradeQuote = null;
        tradingClass = null;
        modelQuote = null;
        multiplier = null;
    }

    private void cancelTimeout() {
        synchronized(lock) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.cancel();
                this.timeoutTimer = null;
            }

        }
    }

    /**
     * Returns false when the base selector is unavailable. Otherwise it returns true unless a
     * primary symbol is set and no contract has been selected. For example, primary "ABC" with an
     * empty selectedContract gives false, while an empty primary gives true whatever is selected.
     */
    @Override
    public boolean canSubmit() {

        if (!isAvailable()) {
            return false;
        }

        boolean hasPrimary = !CoreUtils.isEmpty(getPrimarySymbol());
        boolean isInvalid = CoreUtils.isEmptyObject(selectedContract);

        return !isInvalid || !hasPrimary;
    }

    /**
     * Clears the trade group together with the trading class, the key part that follows exchange.
     */
    public void clearQuotes() {
        tradeQuote = null;
        tradingClass = null;

    }

    public boolean isInvalidStrike() {
        return this.invalidStrike;
    }

    /**
     * True when the base check says so, or when any of the model, underlying or trade groups holds
     * at least one value.
     */
    @Override
    public boolean hasMissingQuote() {
        if (super.hasMissingQuote()) {
            return true;
        }

        boolean hasModel = modelQuote != null && !MessageUtils.isEmptyCollection(modelQuote.getValues());

        boolean hasUnderlying = underlyingQuote != null && !MessageUtils.isEmptyCollection(underlyingQuote.getValues());

        boolean hasTrade = tradeQuote != null && !MessageUtils.isEmptyCollection(tradeQuote.getValues());

        return hasModel || hasUnderlying || hasTrade;
    }


    /**
     * Clears the model group together with the multiplier, the last key part.
     */
    public void clearTradeQuotes() {
        modelQuote = null;
        multiplier = null;

    }

    boolean isRequestFailedFlag() {
        return this.requestFailed;
    }

    public boolean isRequestFailed() {
        return this.requestFailed;
    }

    public JSONObject getJsonData() {
        return this.jsonData;
    }

    public void setSuppressed(boolean value) {
        this.suppressed = value;
    }

    public void setJsonDataField(JSONObject value) {
        this.jsonData = value;
    }

    boolean isSuppressed() {
        return this.suppressed;
    }

    /**
     * Wraps the current description and the given details into one quote item and hands a
     * one-element list to the host. It then clears the base symbol, expiry, right, strike and
     * message, so the next quick add starts from scratch.
     */
    @Override
    public void addToWatchlist(ContractDetails details, ContractSelector.QuickAddToWatchlist watchlist) {
        ContractSelectedParcelable selected = this.buildSelectedContract(
                this.getContractDescription(), details, null, null);
        List items = new ArrayList();
        items.add(selected.getQuoteItem());
        host.onAddToWatchlist(items, watchlist);
        this.setBaseSymbol(null);
        this.setBaseExpiry(null);
        this.setBaseRight(null);
        this.setBaseStrike(null);
        this.clearMessage(null);
    }

    public boolean isWatchFlag() {
        return this.loadingDetails;
    }

    /**
     * Returns the trade group filled from the section's secondary group. The underlying group
     * itself is returned by getUnderlyingQuoteData.
     */
    public TypeGroupSection.TypeGroup getUnderlyingQuote() {
        return this.tradeQuote;
    }

    @Override
    public void beginQuickAdd(ContractSelector.QuickAddToWatchlist watchlist) {
        // Only the NONE target shows the host's loading state before the base class proceeds.
        if (watchlist == ContractSelector.QuickAddToWatchlist.NONE) {
            host.onLoading();
        }

        super.beginQuickAdd(watchlist);
    }

    public List getWatchlistItemsPublic() {
        return this.watchlistItems;
    }

    /**
     * Looks for a cached table under a key made from the request's five filter fields. On a hit it
     * applies the table at once. On a miss it marks the load pending and defers to the base class,
     * whose answer arrives through applyTypeGroup or setNoDataMessage.
     */
    @Override
    public void requestLoad(ContractRequestBuilder request) {
        this.hasNoData = false;
        ContractCacheEntry cache = getCached(request);
        String key;
        Hashtable table;
        if (cache != null) {
            // refreshSelected fills these fields with right, strike, exchange, trading class and
            // multiplier, so this key matches the one buildHashtable builds from the same values.
            key = joinKeyParts(request.getCurrency(), request.getSecType(),
                    request.getSymbol(), request.getPrimaryExchange(), request.getTradingClass());
            if (CoreUtils.isEmpty(key)) {
                key = NO_DATA_CODES;
            }

            table = cache.getSubGroup(key);
        } else {
            key = null;
            table = null;
        }

        // A missing cache entry and a missing sub-table under the key are both treated as a miss.
        if (table == null) {
            this.startTimeout();
            this.noDataError = true;
            this.statusMessage = AndroidResources.getString(StringIds2.LOADING);
            host.onDismiss();
            super.requestLoad(request);
        } else {
            this.comparisonKey = cache.getAlias(key);
            this.applyCachedTable(request, table);
        }
    }

    public boolean isDataReceived() {
        return dataReceived.get();
    }

    /**
     * Uses cached strike lists when present. Otherwise it flags requestFailed, starts the timeout,
     * shows a loading-strikes status and asks the base class, whose answer comes back through
     * updateOptionLists or setInvalidStrikeMessage.
     */
    @Override
    public void loadContract(String account, String exchange) {
        this.invalidStrike = false;
        this.hasNoData = false;

        ContractRequestBuilder request = new ContractRequestBuilder().setAccount(account)
                .setExchange(exchange).setContractType(this.getContractType());

        ContractCacheEntry cache = this.getCached(request);
        if (cache != null) {
            // The cache's secondary list is passed as the call strikes and the primary list as the
            // put strikes, matching getOptionPriceData.
            this.applyLoadedLists(account, exchange, cache.getSecondary(), cache.getPrimary());
        } else {
            this.startTimeout();
            this.requestFailed = true;
            this.statusMessage = AndroidResources.getString(StringIds2.LOADING_STRIKES);
            host.onDismiss();
            super.loadContract(account, exchange);
        }
    }

    /**
     * Does nothing unless at least one group is present. Otherwise it evicts the cache entry for
     * the effective symbol pair and clears the groups along with exchange, multiplier and trading
     * class.
     */
    public void clearDetails() {
        if (underlyingQuote != null || tradeQuote != null || modelQuote != null) {
            removeCached(getEffectiveSymbol(), getEffectiveSecondarySymbol());

            underlyingQuote = null;
            tradeQuote = null;
            modelQuote = null;
            exchange = null;
            multiplier = null;
            tradingClass = null;
        }
    }

    /**
     * Empties the whole cache and returns every filter to its starting value. It leaves
     * selectedContract, suppressed, forceRequest and contractOptions as they are.
     */
    public void resetAll() {
        this.clearCache();
        if (this.isSymbolSet()) {
            TypeGroupSection.TypeGroup group = this.getSelector().getTypeGroup();
            String groupValue = (String) group.getDefaultValue();
            // A blank default falls back to the first value in the type group's list.
            if (!CoreUtils.isNotBlank(groupValue)) {
                groupValue = (String) group.getValues().get(0);
            }

            this.symbol = groupValue;
        }

        this.secondarySymbol = null;
        if (hasSecondaryList()) {
            this.secondarySymbol = (String) this.getSelector().getSecondaryList().get(0);
        }

        this.hasNoData = false;
        this.noDataError = false;
        this.loadingDetails = false;
        this.requestFailed = false;
        this.invalidStrike = false;
        this.statusMessage = null;
        this.strike = null;
        this.expiry = null;
        this.priceRecord = null;
        // In search mode the right defaults to "Call", so the call strike list is picked first.
        this.right = isSearchMode() ? "Call" : null;
        this.exchange = null;
        this.tradingClass = null;
        this.multiplier = null;
        this.underlyingQuote = null;
        this.tradeQuote = null;
        this.modelQuote = null;
        this.comparisonKey = null;
        this.watchlistItems.clear();
        this.secondaryFlag = false;
        this.ready = false;
        jsonData = null;
        dataReceived.set(false);
    }

    public ContractSelectionState copy() {
        ContractSelectionState copy = new ContractSelectionState(host);
        this.copyInto(copy);

        return copy;
    }

    /**
     * Copies base state and all selection fields into target. Group objects, selectedContract and
     * priceRecord are shared by reference. jsonData, forceRequest, contractOptions, dataReceived
     * and the timer are not copied.
     */
    public void copyInto(ContractSelectionState target) {
        super.copyStateTo(target);

        target.requestFailed = requestFailed;
        target.noDataError = noDataError;
        target.loadingDetails = loadingDetails;
        target.invalidStrike = invalidStrike;
        target.hasNoData = hasNoData;
        target.statusMessage = statusMessage;
        target.symbol = symbol;
        target.secondarySymbol = secondarySymbol;
        target.right = right;
        target.strike = strike;
        target.expiry = expiry;
        target.exchange = exchange;
        target.tradingClass = tradingClass;
        target.multiplier = multiplier;
        target.underlyingQuote = underlyingQuote;
        target.tradeQuote = tradeQuote;
        target.modelQuote = modelQuote;
        target.comparisonKey = comparisonKey;
        target.priceRecord = priceRecord;
        target.suppressed = suppressed;
        target.ready = ready;
        target.secondaryFlag = secondaryFlag;
        target.selectedContract = selectedContract;
        // The target keeps its own list instance; only the elements are shared.
        target.watchlistItems.clear();
        target.watchlistItems.addAll(this.watchlistItems);
    }

    /**
     * Applies only when symbol, secondary symbol, right and strike still equal the request's
     * account, exchange, currency and secType fields, so a reply for an older selection is
     * ignored. On a match it clears pending-load flags and picks the expiry and price record.
     */
    public void applyCachedTable(ContractRequestBuilder request, Hashtable table) {
        if (CoreUtils.stringsEqual(this.getEffectiveSymbol(), request.getAccount())
                && CoreUtils.stringsEqual(getEffectiveSecondarySymbol(),
                        request.getExchange())
                && CoreUtils.stringsEqual(this.getEffectiveRight(), request.getCurrency())
                && CoreUtils.stringsEqual(request.getSecType(), this.getStrikeOrDefault())) {

            this.cancelTimeout();
            noDataError = false;
            hasNoData = false;
            statusMessage = null;

            if (table != null && !table.isEmpty()) {
                if (expiry == null) {
                    // Hashtable enumeration order is unspecified, so the first expiry chosen here
                    // is whichever key the enumeration yields first.
                    expiry = (String) table.keys().nextElement();
                }

                ObjectVector entries = (ObjectVector) table.get(expiry);
                // If the stored expiry is not in the table, entries is null and priceRecord is
                // left unchanged.
                if (priceRecord == null && entries != null) {
                    priceRecord = (ContractListItem) entries.get(0);
                }
            } else {
                // An empty or null table marks the selection as having no data and drops the
                // expiry and record.
                hasNoData = true;
                expiry = null;
                priceRecord = null;
            }

            host.onDismiss();
        }
    }

    public TypeGroupSection.TypeGroup getUnderlyingQuoteData() {
        return underlyingQuote;
    }

    public String getComparisonKey() {
        return comparisonKey;
    }

    /**
     * After the base class applies the chain, the first issuer becomes the selected contract. The
     * full issuer list becomes contractOptions with that issuer as its selection. An empty list
     * leaves both unchanged.
     */
    @Override
    public void applyChain(OptionChain chain, ContractData data, boolean flag,
                           ContractSelector.QuickAddToWatchlist watchlist) {
        super.applyChain(chain, data, flag, watchlist);
        List issuers = data.getIssuerList();
        if (!MessageUtils.isEmptyCollection(issuers)) {

            selectedContract = (ContractUtils.ContractSelectedItem) issuers.get(0);

            contractOptions = new TypeGroupSection.TypeGroup(issuers,
                    selectedContract);
        }
    }

    /**
     * Builds the parcelable quote item sent to the host. Description fields take priority over
     * detail fields, and without a selector the security type is UNKNOWN.
     */
    private ContractSelectedParcelable buildSelectedContract(
            ContractDescription description, ContractDetails details, String expiryLabel, String primaryDescription) {
        String tradeClass;
        if (description == null) {
            tradeClass = details.getListingExchange();
        } else {
            tradeClass = description.getListingExchangeCode();
        }

        String underlying = details.getSymbol();
        String category = details.getCompanyName();
        SecType secType = SecType.UNKNOWN;
        ContractSelector.SelectorState selector = this.getSelector();
        if (selector != null) {
            secType = SecType.fromCode(selector.getSecType());
        }

        // Without a description, hint-list types use the symbol and others use the trading class.
        // With no trading class, the passed-in value survives only for FOREX; every other type
        // ends with null here.
        if (description != null) {
            primaryDescription = description.getDescription();
        } else if (secType.isInHintList()) {
            primaryDescription = details.getSymbol();
        } else if (details.getTradingClass() != null) {
            primaryDescription = details.getTradingClass();
        } else if (secType != SecType.FOREX) {
            primaryDescription = null;
        }

        String secondaryDescription = null;
        if (description == null) {
            if (secType.isInHintList()) {
                secondaryDescription = details.getTradingClass();
            }
        } else {
            secondaryDescription = description.getListingExchange();
        }

        String dataLabel = details.getAvailableChartPeriods();
        String listingName;
        if (description == null) {
            listingName = underlying;
        } else {
            listingName = description.getSymbol();
        }

        return new ContractSelectedParcelable(
                new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(this.getDescriptorText()))
                        .withUnderlying(underlying).withCategory(category).withSecType(secType.getCode())
                        .withDataLabel(dataLabel).withListingName(listingName)
                        .withDescriptions(primaryDescription, secondaryDescription, null, null)
                        .withTradeClass(tradeClass).withExpiryLabel(expiryLabel).build());
    }

    @Override
    public void quickAddToWatchlist(ContractSelector.QuickAddToWatchlist watchlist) {
        host.onQuickAddToWatchlist(watchlist);
    }

    /**
     * Rebuilds the current cache request and returns the sub-table for the current filters. JSON
     * is attached only when the last response was secondary or force is set. When no cache entry
     * exists, a fresh empty table is returned.
     */
    public Hashtable buildHashtable() {
        Hashtable table = new Hashtable();
        ContractRequestBuilder request = new ContractRequestBuilder()
                .setAccount(this.getEffectiveSymbol())
                .setExchange(this.getEffectiveSecondarySymbol())
                .setContractType(getContractType());
        if (this.isSecondaryFlag() || this.isForceRequest()) {
            request.setJson(jsonData);
        }

        ContractUtils.ContractSelectedItem selected = this.getSelectedContract();
        if (selected != null) {
            request.setLastTradeDate((String) selected.getIssuerCode());
        }

        ContractCacheEntry cache = getCached(request);
        if (cache != null) {
            // Same part order as requestLoad's key, so both methods address the same sub-table.
            String key = joinKeyParts(this.getEffectiveRight(),
                    this.getStrikeOrDefault(), this.getExchange(),
                    this.getTradingClass(), this.getMultiplier());

            if (CoreUtils.isEmpty(key)) {
                key = NO_DATA_CODES;
            }

            table = cache.getSubGroup(key);
        }

        return table;
    }



    /**
     * Trims the cache before storing a new entry for the pair, then applies the lists. A reply for
     * a pair no longer selected is cached but changes nothing else.
     */
    @Override
    public void updateOptionLists(String account, String exchange, ObjectVector callStrikes, ObjectVector putStrikes) {
        this.trimCache();
        ContractRequestBuilder request = new ContractRequestBuilder()
                .setAccount(account).setExchange(exchange);

        // The constructor receives puts first and calls second, so getPrimary returns puts and
        // getSecondary returns calls.
        ContractCacheEntry cache = new ContractCacheEntry(putStrikes, callStrikes);
        this.putCached(request, cache);
        this.applyLoadedLists(account, exchange, callStrikes, putStrikes);
    }

    /**
     * Returns the call list when the right is "Call" and the put list otherwise. With no cache
     * entry it returns an empty vector.
     */
    public ObjectVector getOptionPriceData() {
        ContractCacheEntry cache = getCached(new ContractRequestBuilder()
                .setAccount(this.getEffectiveSymbol())
                .setExchange(this.getEffectiveSecondarySymbol())
                .setContractType(this.getContractType()));

        return cache != null
                ? (CoreUtils.stringsEqual(this.getEffectiveRight(), "Call")
                ? cache.getSecondary()
                : cache.getPrimary()) : new ObjectVector();
    }

    public void setReadyFlag(boolean value) {
        this.ready = value;
    }

    public boolean isReadyFlag() {
        return this.ready;
    }

    /**
     * Ends a strike load with an error: the strike is cleared and marked invalid, requestFailed
     * drops, and the message becomes the status and is reported to the host.
     */
    @Override
    public void setInvalidStrikeMessage(String message) {
        this.cancelTimeout();
        this.invalidStrike = true;
        this.strike = null;
        this.requestFailed = false;
        this.statusMessage = message;
        this.notifyHost(message);
        host.onDismiss();
    }

    @Override
    public void handleSearchResults(String query, ContractSearchResult result) {
        host.onSearchResults(query, result.getExchangeName(), result.getItems(),
                result.getNotes(), result.getFieldValue(FieldTags.SEARCH_FIELD.getValue()));
    }

    public boolean hasNoDataFlag() {
        return this.hasNoData;
    }

    public boolean hasNoDataError() {
        return this.noDataError;
    }

    void notifyHost(String message) {
        host.onError(message);
    }

    @Override
    public void reset() {
        super.reset();
        this.modelQuote = null;
        this.underlyingQuote = null;
        this.tradeQuote = null;
        this.secondarySymbol = null;
        this.right = null;
        this.symbol = null;
        this.selectedContract = null;
        this.jsonData = null;
        this.ready = false;
        this.watchlistItems.clear();
    }

    public TypeGroupSection.TypeGroup getModelQuote() {
        return this.modelQuote;
    }

    public boolean isSecondaryFlag() {
        return this.secondaryFlag;
    }

    public boolean isNotSuppressedFlag() {
        return !this.suppressed;
    }

    /**
     * Fetches issuer data for the selected contract. Re-entry is blocked by loadingDetails.
     * Per-load state is cleared before the request so stale JSON or records are not shown. With
     * nothing selected, it only reports an error.
     */
    public void loadDetails() {
        if (this.loadingDetails) {
            return;
        }
        if (selectedContract != null) {
            this.hasNoData = false;
            this.jsonData = null;
            this.priceRecord = null;
            dataReceived.set(false);
            this.startTimeout();
            this.loadingDetails = true;
            this.statusMessage = AndroidResources.getString(StringIds2.LOADING);
            host.onDismiss();

            Control.getInstance().sendContractRequest(
                    (String) selectedContract.getIssuerCode(),
                    new ContractUtils.ContractCallback() {
                @Override
                public void onFailure(String s) {
                    // The timer is cancelled on the callback's thread; all field updates are
                    // posted to the platform thread.
                    ContractSelectionState.this.cancelTimeout();
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            dataReceived.set(true);
                            loadingDetails = false;
                            ContractSelectionState.this.showError(s);
                        }
                    });
                }

                @Override
                public void onSuccess(List itemList, boolean secondary) {
                    ContractSelectionState.this.cancelTimeout();
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            dataReceived.set(true);
                            loadingDetails = false;
                            secondaryFlag = secondary;
                            ready = false;
                            jsonData = null;
                            List priceItems = ContractUtils.toIssuers(itemList);
                            // JSON is built only when the reply is secondary or has price items.
                            // Price items are passed only under forceRequest, so with force off
                            // and a non-secondary reply both arguments are null.
                            if (secondaryFlag
                                    || !MessageUtils.isEmptyCollection(priceItems)) {
                                jsonData = ContractUtils.buildIssuerList(
                                        secondaryFlag ? Boolean.valueOf(ready) : null,
                                        forceRequest ? priceItems : null);
                            }

                            // The raw item list, not the converted issuers, replaces
                            // watchlistItems.
                            watchlistItems.clear();
                            watchlistItems.addAll(itemList);
                            ContractSelectionState.this.host.onDismiss();
                        }
                    });
                }
            });
        } else {
            this.showError(AndroidResources.getString(StringIds2.NO_CONTRACT));
        }
    }

    /**
     * Builds a full filter request from the current selection and passes it to requestLoad. It
     * does nothing when canRequest is false. Clearing priceRecord first makes applyCachedTable
     * pick a fresh record.
     */
    public void refreshSelected() {
        String issuerCode = null;
        this.priceRecord = null;
        this.clearMessage(null);
        if (this.canRequest()) {
            ContractRequestBuilder request = (new ContractRequestBuilder())
                    .setContractType(this.getContractType());

            // The request fields are reused: currency carries the right, secType the strike,
            // symbol the exchange, primaryExchange the trading class and tradingClass the
            // multiplier.
            ContractRequestBuilder filled = request.setAccount(this.getEffectiveSymbol())
                    .setExchange(this.getEffectiveSecondarySymbol())
                    .setCurrency(this.getEffectiveRight())
                    .setSecType(this.getStrikeOrDefault()).setSymbol(this.exchange)
                    .setPrimaryExchange(this.tradingClass)
                    .setTradingClass(this.multiplier);

            filled.setLastTradeDate(selectedContract != null
                    ? (String) selectedContract.getIssuerCode() : issuerCode);
            if (secondaryFlag || forceRequest) {
                request.setJson(jsonData);
            }

            this.requestLoad(request);
        }
    }

    /**
     * Also clears the expiry, so the next table picks its first expiry again. Search mode reloads
     * strikes; otherwise it reloads the filter table.
     */
    public void refreshAll() {
        this.priceRecord = null;
        this.expiry = null;
        this.clearMessage(null);
        if (isSearchMode()) {
            this.loadContract(this.getEffectiveSymbol(), this.getEffectiveSecondarySymbol());
        } else {
            this.refreshSelected();
        }
    }

    /**
     * Applies only when account and exchange still match the effective symbol pair. It then picks
     * the call or put list by right and keeps the current strike if that list offers it.
     */
    private void applyLoadedLists(final String account, final String exchange,
                                  final ObjectVector callStrikes, final ObjectVector putStrikes) {
        if (CoreUtils.stringsEqual(account, this.getEffectiveSymbol())
                && CoreUtils.stringsEqual(exchange, this.getEffectiveSecondarySymbol())) {

            this.cancelTimeout();
            this.requestFailed = false;
            this.invalidStrike = false;
            ObjectVector strikes = CoreUtils.stringsEqual(this.getEffectiveRight(), "Call") ? callStrikes : putStrikes;
            // Falls back to the middle strike when the current one is not offered.
            int index;
            if (strikes == null || !strikes.contains(this.strike)) {
                if (strikes != null && !strikes.isEmpty()) {
                    // For example, five strikes give index 2 and four strikes give index 1, the
                    // lower of the two middle entries.
                    index = (strikes.size() - 1) / 2;
                } else {
                    index = -1;
                }

                if (index >= 0) {
                    this.strike = (String) strikes.get(index);
                    this.statusMessage = null;
                } else {
                    // An empty or null list leaves no usable strike, so the selection is marked
                    // invalid with a no-strikes status.
                    this.invalidStrike = true;
                    this.strike = null;
                    this.statusMessage = AndroidResources.getString(StringIds2.NO_STRIKES);
                }
            }

            host.onDismiss();
        }
    }

    public ContractUtils.ContractSelectedItem getSelectedContract() {
        return this.selectedContract;
    }

    @Override
    public void showError(String message) {
        notifyHost(StringHelper.concat2(AndroidResources.getString(StringIds2.ERROR_PREFIX), message));
        host.onClear();
    }

    public void setSelectedContract(ContractUtils.ContractSelectedItem value) {
        this.selectedContract = value;
    }

    @Override
    public void searchSymbol(String query, String message) {
        host.onSearchSymbol(query, getSearchMessage(message));
    }

    /**
     * Returns null while a table load is pending, even if an older record is still stored.
     */
    public CachingContractSelector.ContractListItem getPriceRecord() {
        return this.noDataError ? null : this.priceRecord;
    }

    public void setPriceRecord(CachingContractSelector.ContractListItem value) {
        this.priceRecord = value;
    }

    /**
     * Stores the non-empty groups and the section label, then caches the section's entries grouped
     * by category under the request's filter key. It records the label as that key's alias and
     * applies the table through the same match check as a cache hit.
     */
    @Override
    public void applyTypeGroup(ContractRequestBuilder request, TypeGroupSection section) {

        if (section != null) {
            TypeGroupSection.TypeGroup group = section.getPrimaryGroup();
            if (group != null && !MessageUtils.isEmptyCollection(group.getValues())) {

                underlyingQuote = section.getPrimaryGroup();
            }

            group = section.getSecondaryGroup();
            if (group != null && !MessageUtils.isEmptyCollection(group.getValues())) {

                this.tradeQuote = group;
            }

            group = section.getTertiaryGroup();
            if (group != null && !MessageUtils.isEmptyCollection(group.getValues())) {

                this.modelQuote = group;
            }

            this.clearState();
        }

        String label = null;
        if (section != null) {
            label = section.getLabel();
        }

        this.comparisonKey = label;
        this.trimCache();

        ContractCacheEntry cache = getCached(request);

        String key = joinKeyParts(request.getCurrency(), request.getSecType(),
                request.getSymbol(), request.getPrimaryExchange(), request.getTradingClass());

        if (CoreUtils.isEmpty(key)) {
            key = NO_DATA_CODES;
        }

        Hashtable table = groupByCategory(section.getEntries());
        if (cache != null) {
            cache.putSubGroup(key, table);
        } else {
            // With no entry yet for this request, a new one with no strike lists is created to
            // hold the table.
            cache = new ContractCacheEntry(null, null);
            cache.putSubGroup(key, table);
            this.putCached(request, cache);
        }
        cache.putAlias(key, this.comparisonKey);
        this.applyCachedTable(request, table);
    }

    public String getExchange() {
        return this.exchange;
    }

    public void setExchange(String value) {
        this.exchange = value;
    }

    /**
     * A non-null account override wins over the stored symbol. The secondary symbol and right
     * getters below follow the same rule with their own overrides.
     */
    public String getEffectiveSymbol() {
        return this.getAccountOverride() != null ? this.getAccountOverride() : this.symbol;
    }

    /**
     * The order's display key becomes the expiry label. Its exchange key is only a fallback
     * primary description, which buildSelectedContract overwrites in every case except FOREX
     * without a description or trading class.
     */
    @Override
    public void notifyContractChosen() {
        ContractDescription descr = getContractDescription();
        ContractDetails details = getContractDetails();
        String displayKey = null;
        String exchangeKey = null;
        BaseOrder order = getOrder();
        if (order != null) {
            displayKey = order.getDisplayKey();
            exchangeKey = order.getExchangeKey();
        }

        host.onContractChosen(buildSelectedContract(descr, details, displayKey, exchangeKey));
    }

    public void setSymbol(String value) {
        this.symbol = value;
    }

    public String getEffectiveSecondarySymbol() {
        return this.getExchangeOverride() != null ? this.getExchangeOverride() : this.secondarySymbol;
    }

    public void setSecondarySymbol(String value) {
        this.secondarySymbol = value;
    }

    public String getExpiry() {
        return this.expiry;
    }

    public void setExpiry(String value) {
        this.expiry = value;
    }

    public String getMultiplier() {
        return this.multiplier;
    }

    public void setMultiplier(String value) {
        this.multiplier = value;
    }

    public String getEffectiveRight() {
        return this.getCurrencyOverride() != null ? this.getCurrencyOverride() : this.right;
    }

    /**
     * Ends a table load with no data. An empty message is replaced with the standard no-data text
     * before it is stored and reported.
     */
    @Override
    public void setNoDataMessage(String message) {
        this.cancelTimeout();
        this.hasNoData = true;
        this.expiry = null;
        this.priceRecord = null;
        this.noDataError = false;
        if (CoreUtils.isEmpty(message)) {
            message = AndroidResources.getString(StringIds2.NO_DATA);
        }

        this.statusMessage = message;
        this.notifyHost(message);
        host.onDismiss();
    }

    public void setRight(String value) {
        this.right = value;
    }

    /**
     * Null while a strike list is loading; otherwise a non-null default strike wins over the
     * stored one.
     */
    public String getStrikeOrDefault() {
        return requestFailed ? null : this.getDefaultStrike() != null
                ? this.getDefaultStrike() : this.strike;
    }

    public void setStrike(String value) {
        this.strike = value;
    }

    public String getTradingClass() {
        return this.tradingClass;
    }

    /**
     * When set, refreshSelected and buildHashtable attach jsonData to their requests, and
     * loadDetails passes price items into the JSON it builds.
     */
    public void setForceRequest(boolean value) {
        this.forceRequest = value;
    }

    public void setTradingClass(String value) {
        this.tradingClass = value;
    }
}
