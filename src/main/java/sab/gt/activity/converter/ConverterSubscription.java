package sab.gt.activity.converter;

import android.app.Activity;
import android.content.Intent;

import app.activity.base.BaseActivity;
import app.client.SubscriptionManager;
import app.config.AppServices;
import app.compat.AndroidResources;
import app.currency.AvailableCurrenciesManager;
import app.currency.CashBalance;
import app.currency.CashPositionsManager;
import app.currency.CurrencyIncrementManager;
import app.currency.CurrencyPair;
import app.currency.ExchangeRateManager;
import app.contract2.ContractDescriptor;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.orders.OrderSubmitCallback;
import app.shared.activity.orders.OrderSubscriptionLogic;
import account.Account;
import control.Control;
import control.Record;
import fix.tag.FieldTags;
import impact.state.OrderPreviewRequest;
import impact.state.PreviewCallback;
import impact.state.PreviewCallbackAdapter;
import orders.Order;
import orders.OrderFailResponse;
import orders.OrderTypeToken;
import orders.TimeInForce;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import text.CoreUtils;
import utils.MessageUtils;
import utils.NumberUtils;

public abstract class ConverterSubscription extends OrderSubscriptionLogic {

    public final ActivityStateHost.BackState backState = new ActivityStateHost.BackState();

    public interface ConversionCallback {
        void onComplete();
    }

    public interface UpdateCallback {
        void onComplete();
    }

    public static class PreviewState {

        public PreviewState(String key) {
            this.key = key;
            this.flagged = false;
            this.pending = false;
        }

        public String getKey() {
            return key;
        }

        /**
         * Return whether state is flagged.
         *
         * @return true when flagged
         */
        public boolean isFlagged() {
            return flagged;
        }

        public void setFlagged(boolean flagged) {
            this.flagged = flagged;
        }

        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }

        public String key;
        public boolean flagged;
        public boolean pending;
        // Alert state the converter screen keeps per preview: closed by the user, or showing its
        // second part.
        public boolean dismissed;
        public boolean expanded;

        public boolean isDismissed() {
            return dismissed;
        }

        public void setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    public AtomicBoolean transmitLock = new AtomicBoolean(false);
    public ActivityStateHost.ProgressDialogState progressState = new ActivityStateHost.ProgressDialogState(false);

    public Intent submitIntent;

    public List pairs;
    public CurrencyPair directPair;
    public CurrencyPair reversePair;
    public CashBalance fromBalance;
    public Double fromAmount;
    public CashBalance toBalance;
    public Double toAmount;

    /**
     * Flag indicating side selection in progress:
     * <ul>
     *     <li>null - no selection</li>
     *     <li>false - 'from' side selection in progress</li>
     *     <li>true - 'to' side selection in progress</li>
     * </ul>
     */
    public Boolean toSideActive;

    public final ConcurrentMap fromBalanceMap = new ConcurrentHashMap();
    public final CopyOnWriteArraySet fromRelated = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet fromUnrelated = new CopyOnWriteArraySet();

    public final ConcurrentMap toBalanceMap = new ConcurrentHashMap();
    public final CopyOnWriteArraySet toRelated = new CopyOnWriteArraySet();
    public final CopyOnWriteArraySet toUnrelated = new CopyOnWriteArraySet();

    public ConversionCallback fromCallback;
    public ConversionCallback toCallback;
    public UpdateCallback rateCallback;

    public OrderPreviewRequest.OrderPreviewResponse previewResponse;
    public PreviewState previewState;

    public boolean finishRequested;
    public boolean triggered;
    public Long timestamp;
    // Manual order time entered on the screen; sent only where the account supports it.
    public Long manualOrderTime;
    public boolean manualOrderTimeSupported;

    public PreviewState getPreviewState() {
        return previewState;
    }

    public ConverterSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        SubscriptionManager.addSubscription(this);
    }

    public final boolean hasBothPairs() {
        return directPair != null && reversePair != null;
    }

    /**
     * Return whether alert should show.
     *
     * @return true when alert should show
     */
    public final boolean shouldShowAlert() {
        return !AppServices.getInstance().isFlagSet("converter_alert");
    }

    public void clearPreviewResponse() {
        previewResponse = null;
    }

    /**
     * Finish activity with result.
     */
    public final void finishWithResult(BaseActivity previewActivity) {
        previewActivity.setResult(Activity.RESULT_OK, submitIntent);
        backState.activate();
    }

    /**
     * Build order based on active pair, preset amount and side.
     *
     * @return order
     */
    private Order buildOrder() {
        String accountId = Control.getInstance().getCurrentAccount().getId();
        String conId = getActiveConid();
        // Quantity and cash quantity are exclusive: the order has a quantity only when the entered
        // amount is in the pair's quantity currency, and otherwise the amount goes to
        // setCashQuantity below.
        Double quantity = isSingleSidedAmountSet() ? null : (fromAmount == null ? toAmount : fromAmount);
        char side = getOrderSide();
        // A market order with both prices set to Double.MAX_VALUE. The current time in
        // milliseconds is the string id passed to Order.create, so every build gets a new one.
        Order order = Order.create(accountId, conId, quantity, null, null, null, OrderTypeToken.MARKET, side, Double.MAX_VALUE, Double.MAX_VALUE, Long.toString(System.currentTimeMillis()), null, TimeInForce.DEFAULT.getCode(), Boolean.FALSE, null, null, Boolean.FALSE, false);

        if (isSingleSidedAmountSet()) {
            order.setCashQuantity(fromAmount == null ? toAmount : fromAmount);
        }

        order.setTriggered(triggered);
        // The trigger time is sent only for a triggered order, so a stale timestamp never reaches
        // an untriggered order.
        order.setTriggerTime(triggered ? timestamp : null);
        order.setConversion(Boolean.TRUE);
        order.setOrigin("fxconv");
        if (manualOrderTimeSupported && manualOrderTime != null) {
            order.setManualOrderTime(manualOrderTime);
        }
        return order;
    }

    /**
     * Build result intent describing the submitted conversion.
     *
     * @return intent
     */
    public final Intent buildSubmitIntent() {
        Intent intent = new Intent();
        StringBuilder builder = new StringBuilder();
        // The summary starts from whichever amount was entered. fromBalance and toBalance must
        // both be set here.
        if (fromAmount != null) {
            builder.append(NumberUtils.getFormat().format(fromAmount));
            builder.append(" ");
            builder.append(fromBalance.getSymbol());
            builder.append(" ");
            builder.append(AndroidResources.getString(sab.gt.app.R.string.TO));
            builder.append(" ");
            builder.append(toBalance.getSymbol());
        } else {
            builder.append(NumberUtils.getFormat().format(toAmount));
            builder.append(" ");
            builder.append(toBalance.getSymbol());
            builder.append(" ");
            builder.append(AndroidResources.getString(sab.gt.app.R.string.FROM));
            builder.append(" ");
            builder.append(fromBalance.getSymbol());
        }
        intent.putExtra("order_submit_extra", builder.toString());
        return intent;
    }

    /**
     * Return whether both sides are selected and ready and a pair is available.
     *
     * @return true when preview can be requested
     */
    public boolean canPreview() {
        return fromBalance != null && isFromSideReady() && toBalance != null && isToSideReady() && (directPair != null || reversePair != null);
    }

    public final void collectBalances(List pairs, CashBalance source, Map all, Set related, Set unrelated) {
        // First collect all balances that has a mapping in the pairs
        for (CurrencyPair pair : (List<CurrencyPair>)pairs) {
            if (pair.involvesCurrency(source.getSymbol())) {
                CashBalance balance = (CashBalance)all.get(pair.getOtherCurrency(source));
                if (balance != null) {
                    related.add(balance);
                }
            }
        }

        // Collect all unrelated balances, which is the difference between all and the related ones (excluding source)
        for (String key : (Set<String>)all.keySet()) {
            CashBalance balance = (CashBalance)all.get(key);

            // The source's own currency is left out of both sets, so it never appears as a
            // counterpart.
            if (!related.contains(balance) && !source.getSymbol().equals(balance.getSymbol())) {
                unrelated.add(balance);
            }
        }
    }

    /**
     * Get current account.
     *
     * @return account
     */
    @Override
    public Account getAccount() {
        return Control.getInstance().getCurrentAccount();
    }

    /**
     * Get amount in from currency.
     *
     * @return amount, or null when unset
     */
    public Double getFromAmount() {
        return fromAmount;
    }

    /**
     * Set amount in from currency.
     *
     * @param fromAmount amount
     */
    public void setFromAmount(Double fromAmount) {
        if (!CoreUtils.objectsEqual(this.fromAmount, fromAmount)) {
            this.fromAmount = fromAmount;
            // Only one amount is kept at a time. Entering a 'from' amount drops the 'to' amount,
            // and the old preview no longer applies.
            this.toAmount = null;

            clearPreviewResponse();
        }
    }

    /**
     * Get balances related to from balance.
     *
     * @return related balances
     */
    public Set getFromRelatedBalances() {
        return new HashSet(fromRelated);
    }

    /**
     * Get balances unrelated to from balance.
     *
     * @return unrelated balances
     */
    public Set getFromUnrelatedBalances() {
        return new HashSet(fromUnrelated);
    }

    /**
     * Get active balance, which may be set to null when side is in transition.
     *
     * @return balance
     */
    public CashBalance getActiveFromBalance() {
        return isFromSideReady() ? fromBalance : null;
    }

    /**
     * Set 'from' balance, resetting any related data.
     *
     * @param fromBalance balance
     */
    public void setFromBalance(CashBalance fromBalance) {
        if (!CoreUtils.objectsEqual(this.fromBalance, fromBalance)) {
            this.fromBalance = fromBalance;

            // Selecting 'from' first, or again while 'from' leads, clears 'to' and reloads its
            // candidates for the new currency. If 'to' was chosen first, its selection is kept.
            if (this.fromBalance != null && (toSideActive == null || !toSideActive)) {
                toSideActive = Boolean.FALSE;
                toBalance = null;
                loadPairs(this.fromBalance, toBalanceMap, toRelated, toUnrelated, fromCallback, true);
            }

            updatePairs();

            // When 'to' leads, only increments and the rate are refreshed. Otherwise amounts are
            // recomputed only while no 'from' amount has been entered.
            if (toSideActive == Boolean.TRUE) {
                requestCurrencyIncrements();
            } else if (fromAmount == null) {
                refreshAmounts(true);
            }
        }
    }

    /**
     * Set triggered flag to enable/disable resting order.
     *
     * @param triggered true when order will rest
     */
    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    @Override
    public void refreshView() {
        // Done with Transmit lock
        transmitLock.set(false);
    }

    @Override
    public void requestOrderUpdate(Long serverId, Long cOrdId, boolean refreshView) {
        // No update support for converter
    }


    public abstract void onPreviewFailed(String message);

    /**
     * Check whether 'from' side is ready.
     *
     * @return true when side is ready
     */
    public final boolean isFromSideReady() {
        // An unset side counts as ready. A set 'from' balance must still be listed among the
        // positive positions and be available.
        return fromBalance == null || (fromBalanceMap.containsKey(fromBalance.getSymbol()) && fromBalance.isAvailable());
    }

    /**
     * Check whether 'to' side is ready.
     *
     * @return true when side is ready
     */
    public final boolean isToSideReady() {
        return toBalance == null || toBalanceMap.containsKey(toBalance.getSymbol());
    }

    /**
     * Return latest preview response.
     *
     * @return preview response, or null
     */
    public OrderPreviewRequest.OrderPreviewResponse getPreviewResponse() {
        return previewResponse;
    }

    /**
     * Get lock to indicate whether transmit is allowed.
     *
     * @return true when transmit is pending
     */
    public boolean isTransmitLocked() {
        return transmitLock.get();
    }

    /**
     * Get 'from' balance.
     *
     * @return from balance
     */
    public CashBalance getFromBalance() {
        return fromBalance;
    }

    @Override
    public Record getRecord() {
        final String conId = getActiveConid();
        // A Record is returned only when the conid has text (CoreUtils.isNotBlank is true for text).
        if (CoreUtils.isNotBlank(conId)) {
            final ContractDescriptor descriptor = new ContractDescriptor(conId);
            return Control.getInstance().getRecord(descriptor);
        }
        return null;
    }

    /**
     * Get 'to' balance.
     *
     * @return to balance
     */
    public CashBalance getToBalance() {
        return toBalance;
    }

    /**
     * Set triggered timestamp, when triggered.
     *
     * @param timestamp timestamp
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Call callbacks with from/to balances.
     */
    public final void notifyCallbacks() {
        // Neither callback runs unless both are registered.
        if (fromCallback != null && toCallback != null) {
            fromCallback.onComplete();
            toCallback.onComplete();
        }
    }

    /**
     * Get active order side to use.
     *
     * @return order side
     */
    public final char getOrderSide() {
        // With both pairs known, a set 'from' amount sells the direct pair and a set 'to' amount
        // buys the reverse one. With one pair, a direct pair sells and a reverse pair buys.
        return (hasBothPairs() ? fromAmount != null : directPair != null) ? 'S' : 'B';
    }

    public void finishIfRequested(BaseActivity previewActivity) {
        if (finishRequested) {
            finishWithResult(previewActivity);
        }
    }

    @Override
    public void clearFailedOrderState() {
        // no-op
    }

    /**
     * Request currency increments for from and to balances.
     */
    public final void requestCurrencyIncrements() {
        // Request exchange rate as well
        requestExchangeRate();

        // Only one missing increment is requested per call, the 'from' one first. The 'to' one is
        // fetched on a later call.
        final boolean fromMissing = fromBalance != null && fromBalance.getCurrencyInfo().getIncrement() == null;
        final boolean toMissing = toBalance != null && toBalance.getCurrencyInfo().getIncrement() == null;

        if (fromMissing || toMissing) {
            final CashBalance target = fromMissing ? fromBalance : toBalance;
            CurrencyIncrementManager.INSTANCE.requestIncrement(target.getSymbol(), new CurrencyIncrementManager.CurrencyIncrementListener() {
                @Override
                public void onFailure(String reason) {
                    MessageUtils.logError("Currency data exchange failed with reason: " + reason);
                }

                @Override
                public void onResult(Object item) {
                    applyIncrement((Integer)item);
                }

                // The increment goes to the balance it was requested for, even if the side has
                // changed since.
                public void applyIncrement(Integer increment) {
                    target.getCurrencyInfo().setIncrement(increment);
                }
            });
        }
    }

    /**
     * Request exchange rate, when one of both pairs are available.
     */
    /**
     * The rate is shown (and converts one amount into the other) only once both currencies are
     * chosen.
     */
    public boolean isRateNeeded() {
        return fromBalance != null && toBalance != null;
    }

    // Account the cash balances were loaded for.
    public String balancesAccountId;

    /**
     * Balances are per account: when the account differs from the one they were loaded for, the
     * cached positions and the selection made on them are dropped before loading again.
     */
    public void setCurrentAccountBalances(Account account) {
        String accountId = account.getId();
        if (!CoreUtils.stringsEqual(accountId, balancesAccountId)) {
            if (balancesAccountId != null) {
                CashPositionsManager.INSTANCE.reset();
                resetSelection(false);
            }
            balancesAccountId = accountId;
        }
    }

    public final void requestExchangeRate() {
        // The direct pair is preferred. The reverse pair is passed as an extra only when a direct
        // pair also exists.
        CurrencyPair currencyPair = directPair != null ? directPair : reversePair;
        CurrencyPair reversePair = directPair != null ? this.reversePair : null;
        if (currencyPair != null && isRateNeeded()) {
            ExchangeRateManager.INSTANCE.requestRate(currencyPair, reversePair, new ExchangeRateManager.ExchangeRateListener() {

                @Override
                public void onFailure(String reason) {
                    // A failed rate request resets both selections and notifies the callbacks, so
                    // the view returns to a fresh start.
                    resetSelection(true);
                }

                @Override
                public void onResult(Object item) {
                    applyRate((Double)item);
                }

                @Override
                public void onRateCached() {
                    if (rateCallback != null) {
                        rateCallback.onComplete();
                    }
                }

                public void applyRate(Double rate) {
                    if (rateCallback != null) {
                        rateCallback.onComplete();
                    }
                }
            });
        }
    }

    public void requestPreview() {
        clearPreviewResponse();

        if (Control.getInstance().isLoggedIn() && canPreview()) {
            OrderPreviewRequest orderPreviewRequest = new OrderPreviewRequest();
            orderPreviewRequest.add(FieldTags.REQUEST_TYPE.withValue("C"));

            buildOrder().serialize(orderPreviewRequest);

            // An empty result from sendMessage means the request was not sent, and the failure
            // path runs with a null message.
            if (CoreUtils.isEmpty(Control.getInstance().sendMessage(orderPreviewRequest, new PreviewCallbackAdapter(new PreviewCallback() {
                @Override
                public void onSuccess(String message, OrderFailResponse failResponse) {
                    onPreviewFailed(message);
                    MessageUtils.logError("ConverterSubscription Impact fail: " + message + (failResponse != null ? ", order reject reason: " + failResponse.getFailureReason() : ""));
                }

                @Override
                public void onFailure(String message) {
                    onPreviewFailed(message);
                    MessageUtils.logError("ConverterSubscription Impact failOnTimeout: " + message);
                }

                @Override
                public void onOrderPreviewData(OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse) {
                    // The response is stored before the subclass is notified, so
                    // getPreviewResponse and isPreviewMatchingPair already see it.
                    previewResponse = orderPreviewResponse;
                    OrderFailResponse failResponse = orderPreviewResponse.getFailResponse();
                    if (failResponse != null) {
                        List errors = orderPreviewResponse.getErrors();
                        handleMessages(errors, failResponse);
                    }

                    onPreviewResponse(orderPreviewResponse);

                    MessageUtils.logInfo(orderPreviewResponse.toString());
                }
            })))) {
                onPreviewFailed(null);
                MessageUtils.logWithFlag("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }
    }

    /**
     * Get related and unrelated balances based on given balance and pairs,
     * per balance key.
     *
     * @param balance incoming balance
     * @param all balance keys and balances
     * @param related output balances
     * @param unrelated output balances
     */
    public final void loadPairs(final CashBalance balance, final Map all, final Set related, final Set unrelated, final ConversionCallback callback, final boolean notify) {
        // The pairs are cleared before the async request, so updatePairs and getActiveConid see no
        // pair until the response is applied.
        directPair = null;
        reversePair = null;

        if (notify) {
            progressState.activate();
        }

        pairs = null;
        // Held on this object, like collectBalances and the position reload, so readers never see
        // the sets half cleared.
        synchronized (this) {
            related.clear();
            unrelated.clear();
        }

        AvailableCurrenciesManager.INSTANCE.requestPairs(balance.getSymbol(), new AvailableCurrenciesManager.AvailableCurrenciesListener() {
            @Override
            public void onResult(Object item) {
                applyPairs((List)item);
            }

            @Override
            public void onFailure(String reason) {
                clearStateAndNotify(progressState);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @SuppressWarnings("unchecked")
            public void applyPairs(List items) {
                pairs = new ArrayList(items);
                synchronized(ConverterSubscription.this) {
                    collectBalances(pairs, balance, all, related, unrelated);
                }

                if (callback != null) {
                    callback.onComplete();
                }

                if (notify) {
                    clearStateAndNotify(progressState);
                }

                // Pairs are matched only after collectBalances has run on the new list, because
                // updatePairs needs pairs to be non-null.
                updatePairs();
                requestCurrencyIncrements();
            }
        });

    }

    /**
     * Reset preview state.
     */
    public void resetHolder() {
        previewState = null;
    }

    @Override
    public void applyOrderStatus(Long serverId, Long cId, String account) {
        // Set finish request flag
        finishRequested = true;

        resetWait();
        BaseActivity activity = (BaseActivity) activity();
        if (activity != null) {
            finishWithResult(activity);
        }
    }

    /**
     * Reset balance and amount selection for both sides.
     *
     * @param notifyCallback true when callback should be made
     */
    public void resetSelection(boolean notifyCallback) {
        synchronized(this) {
            fromBalance = null;
            fromRelated.clear();
            fromUnrelated.clear();
            // After a reset every known balance counts as related again, so all of them can be
            // offered.
            fromRelated.addAll(fromBalanceMap.values());

            toBalance = null;
            toRelated.clear();
            toUnrelated.clear();
            toRelated.addAll(toBalanceMap.values());
        }

        toSideActive = null;
        clearAmounts();

        pairs = null;
        directPair = null;
        reversePair = null;

        if (notifyCallback) {
            notifyCallbacks();
        }
    }

    /**
     * Clear amounts for both sides.
     */
    public void clearAmounts() {
        fromAmount = null;
        toAmount = null;
    }

    /**
     * Transmit rejected because not logged in or transmit still locked.
     */
    public abstract void onTransmitRejected();

    /**
     * Return active conid to be used on preview or order submission.
     *
     * @return conid, or null when incomplete
     */
    public final String getActiveConid() {
        final CurrencyPair activePair = directPair;
        final CurrencyPair activeReversed = reversePair;

        if ((activePair != null || activeReversed != null) && canPreview()) {
            // Must match getOrderSide: with both pairs, a 'from' amount picks the direct conid,
            // otherwise the reverse one. With a single pair, whichever pair is known is used.
            return hasBothPairs() ? (fromAmount != null ? activePair.getConid() : activeReversed.getConid()) : (activePair != null ? activePair.getConid() : activeReversed.getConid());
        }
        return null;
    }

    public CurrencyPair getActivePair() {
        return directPair == null ? reversePair : directPair;
    }

    /**
     * Update pairs based on from/to balances.
     * <p/>
     * Reset pairs if from/to balances are unavailable.
     */
    public final void updatePairs() {
        // Both pairs are cleared first. Any balance missing from its map, or pairs not yet loaded,
        // leaves no active pair.
        directPair = null;
        reversePair = null;

        // from/to balances must exist
        if (fromBalance != null && fromBalanceMap.containsKey(fromBalance.getSymbol())
            && toBalance != null && toBalanceMap.containsKey(toBalance.getSymbol()) && pairs != null) {
            for (CurrencyPair pair : (List<CurrencyPair>)pairs) {
                Boolean isDirect = pair.compareDirection(fromBalance.getSymbol(), toBalance.getSymbol());
                // A null result means the pair does not join these two currencies.
                if (isDirect != null) {
                    if (isDirect) {
                        directPair = pair;
                    } else {
                        reversePair = pair;
                    }
                }
            }
        }
    }

    /**
     * Handle preview response.
     *
     * @param orderPreviewResponse incoming response, which is always available
     */
    public abstract void onPreviewResponse(OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse);

    /**
     * Get amount in to currency.
     *
     * @return amount, or null when unset
     */
    public Double getToAmount() {
        return toAmount;
    }

    /**
     * Set amount in to currency.
     *
     * @param toAmount amount
     */
    public void setToAmount(Double toAmount) {
        if (!CoreUtils.objectsEqual(this.toAmount, toAmount)) {
            this.toAmount = toAmount;
            // Entering a 'to' amount drops the 'from' amount and invalidates the preview.
            this.fromAmount = null;

            clearPreviewResponse();
        }
    }

    /**
     * Get balances related to to balance.
     *
     * @return related balances
     */
    public Set getToRelatedBalances() {
        return new HashSet(toRelated);
    }

    /**
     * Get balances unrelated to to balance.
     *
     * @return unrelated balances
     */
    public Set getToUnrelatedBalances() {
        return new HashSet(toUnrelated);
    }

    /**
     * Get active balance, which may be set to null when side is in transition.
     *
     * @return balance
     */
    public CashBalance getActiveToBalance() {
        return isToSideReady() ? toBalance : null;
    }

    /**
     * Set 'to' balance, resetting any related data.
     *
     * @param toBalance balance
     */
    public void setToBalance(CashBalance toBalance) {
        if (!CoreUtils.objectsEqual(this.toBalance, toBalance)) {
            this.toBalance = toBalance;

            // Mirror of setFromBalance: choosing 'to' first, or again while 'to' leads, clears
            // 'from' and reloads its candidates.
            if (this.toBalance != null && (toSideActive == null || toSideActive)) {
                toSideActive = Boolean.TRUE;
                fromBalance = null;
                loadPairs(this.toBalance, fromBalanceMap, fromRelated, fromUnrelated, toCallback, true);
            }

            updatePairs();

            // When 'from' leads, only increments and the rate are refreshed. The 'to' amount is
            // recomputed only when 'to' leads and has no amount.
            if (toSideActive == Boolean.FALSE) {
                requestCurrencyIncrements();
            } else if (toSideActive == Boolean.TRUE && toAmount == null) {
                refreshAmounts(false);
            }
        }
    }

    /**
     * Called when subscription is detached.
     */
    @Override
    public void detachActivity(Activity previewActivity) {
        finishIfRequested((BaseActivity) previewActivity);
    }

    /**
     * Send order transmission after create and send transaction.
     */
    public void transmitOrder() {
        // The lock blocks a second transmit until refreshView releases it. The intent is built
        // before sending, so finishWithResult has the summary ready.
        if (Control.getInstance().isLoggedIn() && !transmitLock.get()
                && (directPair != null || reversePair != null)) {
            submitIntent = buildSubmitIntent();
            transmitLock.set(true);
            OrderSubmitCallback orderSubmitCallback = getMessenger();
            Control.getInstance().sendOrderRequest(buildOrder(), orderSubmitCallback);
        } else {
            String msg = (Control.getInstance().isLoggedIn() ? "Converter transmit lock not released" : "Converter transmit cannot be done as user is not logged in");
            MessageUtils.logError(msg);
            onTransmitRejected();
        }
    }

    /**
     * Refresh amounts for the given side.
     *
     * @param fromSide true for the 'from' side
     */
    public abstract void refreshAmounts(boolean fromSide);

    /**
     * Update preview state to show cancel/proceed dialog.
     *
     * Set null preview state to skip preview action.
     *
     * @return state to use, or null to skip preview
     */
    public PreviewState updatePreviewState() {
        if (getActivePair() != null && isSingleSidedAmountSet()) {
            if (shouldShowAlert()) {
                // A new state is created only when the conid changes, so flags on the current
                // state survive repeated calls for the same pair.
                if (previewState == null || !CoreUtils.stringsEqual(previewState.getKey(), getActiveConid())) {
                    previewState = new PreviewState(getActiveConid());
                }
            } else {
                previewState = null;
            }
        } else {
            previewState = null;
        }

        return previewState;
    }

    @Override
    public void startState() {
        final Account account = Control.getInstance().getCurrentAccount();
        if (account != null && account.isReady()) {
            setCurrentAccountBalances(account);

            CashPositionsManager.INSTANCE.requestPositions(new CashPositionsManager.CashPositionsListener() {
                @Override
                public void onResult(Object item) {
                    applyPositions((Map<String, CashBalance>)item);
                }

                @Override
                public void onFailure(String reason) {
                    MessageUtils.logError("Failed to retrieve cash positions");
                    backState.activate();
                    notifyCallbacks();
                }

                public void applyPositions(Map<String, CashBalance> items) {
                    final ArrayList<String> keys = new ArrayList<String>();

                    boolean notify;
                    synchronized(ConverterSubscription.this) {
                        // The progress dialog is shown only on the first load, when both maps are
                        // still empty, so a refresh of positions does not flash it again.
                        notify = fromBalanceMap.isEmpty() && toBalanceMap.isEmpty();
                        fromBalanceMap.clear();
                        toBalanceMap.clear();
                        for (Map.Entry<String, CashBalance> entry : items.entrySet()) {
                            final CashBalance balance = entry.getValue();

                            // Positive balances are sources and negative ones are 'to' targets. A
                            // zero balance goes into neither map, though it can still be added to
                            // the 'to' side once pairs arrive.
                            if (balance.getAmount() > 0) {
                                fromBalanceMap.put(entry.getKey(), balance);
                            } else if (balance.getAmount() < 0) {
                                toBalanceMap.put(entry.getKey(), balance);
                            }
                        }

                        // Only positive balances go into the list of keys, so pairs are requested
                        // just for currencies the user holds; both sides still fill out from the
                        // pairs that come back.
                        for (Map.Entry<String, CashBalance> entry : (Set<Map.Entry>)fromBalanceMap.entrySet()) {
                            keys.add(entry.getKey());
                        }
                    }

                    if (notify) {
                        progressState.activate();
                    }

                    final boolean finalNotify = notify;
                    AvailableCurrenciesManager.INSTANCE.requestPairsForKeys(keys, new AvailableCurrenciesManager.AvailableCurrenciesListener() {
                        @Override
                        public void onResult(Object item) {
                            applyPairs((List)item);
                        }

                        @Override
                        public void onFailure(String reason) {
                            if (finalNotify) {
                                clearStateAndNotify(progressState);
                            }
                            notifyCallbacks();
                        }

                        public void applyPairs(List items) {
                            synchronized (ConverterSubscription.this) {
                                for (CurrencyPair pair : (List<CurrencyPair>)items) {
                                    String fromKey = pair.getBase();
                                    String toKey = pair.getQuote();

                                    if (!toBalanceMap.containsKey(fromKey)) {
                                        // Every currency named by a returned pair becomes a 'to'
                                        // candidate. A held balance is reused so its amount
                                        // carries over, and a currency with no position gets a new
                                        // empty CashBalance.
                                        toBalanceMap.put(fromKey, fromBalanceMap.containsKey(fromKey) ? (CashBalance)fromBalanceMap.get(fromKey) : CashBalance.ofSymbol(fromKey));
                                    }

                                    if (!toBalanceMap.containsKey(toKey)) {
                                        toBalanceMap.put(toKey, fromBalanceMap.containsKey(toKey) ? (CashBalance)fromBalanceMap.get(toKey) : CashBalance.ofSymbol(toKey));
                                    }
                                }

                                fromRelated.clear();
                                fromUnrelated.clear();
                                toRelated.clear();
                                toUnrelated.clear();

                                fromRelated.addAll(fromBalanceMap.values());
                                toRelated.addAll(toBalanceMap.values());
                            }

                            // The side selected first drives the reload, so its balance keeps its
                            // value while the opposite side's related and unrelated sets are
                            // rebuilt from the new maps.
                            if (toSideActive != null) {
                                if (toSideActive && toBalance != null) {
                                    CashBalance active = toBalance;
                                    Map all = fromBalanceMap;

                                    loadPairs(active, all, fromRelated, fromUnrelated, toCallback, false);
                                } else if (fromBalance != null) {
                                    CashBalance active = fromBalance;
                                    Map all = toBalanceMap;

                                    loadPairs(active, all, toRelated, toUnrelated, fromCallback, false);
                                }
                            }

                            if (finalNotify) {
                                clearStateAndNotify(progressState);
                            }
                            notifyCallbacks();
                        }
                    });
                }
            });
        }
    }

    /**
     * Return whether only amount is known, which can be for from or to.
     *
     * @return true when only amount is known
     */
    public boolean isSingleSidedAmountSet() {
        // True when the amount was given on the side the single pair's quantity does not count in.
        // For a direct-only pair that is a 'to' amount, and for a reverse-only pair a 'from'
        // amount. The order then carries it as cash quantity instead of quantity.
        boolean fromOnly = !hasBothPairs() && directPair != null;
        boolean toOnly = !hasBothPairs() && reversePair != null;

        return (fromOnly && toAmount != null) || (toOnly && fromAmount != null);
    }

    @Override
    public void stopState() {
        CashPositionsManager.INSTANCE.refresh();
    }

    /**
     * Return whether preview response matches current active pair.
     *
     * @return true when match exists.
     */
    public boolean isPreviewMatchingPair() {
        boolean result = false;
        OrderPreviewRequest.OrderPreviewResponse orderPreviewResponse = previewResponse;
        if (orderPreviewResponse != null && canPreview() && orderPreviewResponse.getConversion() != null) {
            OrderPreviewRequest.ImpactCurrency firstCurrency = orderPreviewResponse.getConversion().getFirst();
            OrderPreviewRequest.ImpactCurrency secondCurrency = orderPreviewResponse.getConversion().getSecond();

            String fromKey = fromBalance.getSymbol();
            String toKey = toBalance.getSymbol();
            // Either order of currencies in the response matches, because the response may list
            // the pair in reverse of the 'from' and 'to' choice.
            result = (CoreUtils.stringsEqual(fromKey, firstCurrency.getCurrency()) && CoreUtils.stringsEqual(toKey, secondCurrency.getCurrency())) || (CoreUtils.stringsEqual(fromKey, secondCurrency.getCurrency()) && CoreUtils.stringsEqual(toKey, firstCurrency.getCurrency()));
        }
        return result;
    }

}
