/*
 * Extends the converter subscription with what the fragment uses: spinner candidate lists built
 * from related and unrelated balances, a chart listener fed the active pair, and an order-impact
 * preview flow. On binding it takes the fragment's callbacks and listeners, replays a pending
 * account reset or a stored preview, then calls refreshData. refreshData either reloads positions
 * after setNeedsRefresh(true) or just notifies. An account switch resets the bound fragment
 * directly, or with no fragment sets needsReset for the next binding. requestImpact sets
 * impactRequestPending, and both the response and the failure path clear it.
 */
package sab.gt.activity.converter;

import account.Account;
import account.AccountListener;

import android.app.Dialog;
import android.widget.Toast;

import app.compat.AndroidResources;

import app.config.AppServices;

import control.Control;

import app.converter.ConverterActivity2;

import app.currency.CashBalance;
import app.currency.CashPositionsManager;
import app.currency.CurrencyPair;

import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import java.util.ArrayList;
import java.util.List;

import text.CoreUtils;

import utils.MessageUtils;

public class ConverterSubscription2 extends ConverterSubscription {

    public ConverterActivity2 chartData;
    /**
     * Taken from the fragment on each binding; onFragmentUnbound leaves it set.
     */
    public ChartListener chartListener;

    /**
     * Added in onStart and removed in onStop; notifyCallbacks runs whether or not a fragment was
     * there to reset.
     */
    public AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            ConverterFragment converterFragment = getHost();
            if (converterFragment != null) {
                converterFragment.accountChanged(account);
                converterFragment.reset();
            } else {
                // With no fragment bound, the reset waits until onFragmentBinding reads this flag.
                needsReset = true;
            }
            notifyCallbacks();
        }
    };

    public interface ChartListener {
        void onPairSelected(CurrencyPair currencyPair2);
    }

    /**
     * Consumed and cleared in onFragmentBinding, where it makes the fragment reload the current
     * account and reset.
     */
    public boolean needsReset;
    // Set by reset(): the next refreshData reloads the cash positions.
    public boolean needsRefresh;
    /**
     * True from requestImpact until onPreviewResponse or onPreviewFailed runs.
     */
    public boolean impactRequestPending;

    public ConverterSubscription2(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public ConverterFragment getHost() {
        return (ConverterFragment) super.getHost();
    }

    public ConverterActivity2 getChartSubscription() {
        return chartData;
    }

    public void setChartSubscription(ConverterActivity2 converterActivityChartData) {
        chartData = converterActivityChartData;
    }

    // The spinners list the side's candidates: the balances related to the other side's currency
    // first, then the unrelated ones.
    public List<CashBalance> getFromCurrencies() {
        // Example: related [USD] and unrelated [JPY, CHF] give [USD, JPY, CHF]; each call builds a
        // new list.
        List<CashBalance> result = new ArrayList<>(getFromRelatedBalances());
        result.addAll(getFromUnrelatedBalances());
        return result;
    }

    public List<CashBalance> getToCurrencies() {
        List<CashBalance> result = new ArrayList<>(getToRelatedBalances());
        result.addAll(getToUnrelatedBalances());
        return result;
    }

    public CashBalance getFromCurrency() {
        return getFromBalance();
    }

    public CashBalance getToCurrency() {
        return getToBalance();
    }

    public void setFromCurrency(CashBalance balance) {
        setFromBalance(balance);
    }

    public void setToCurrency(CashBalance balance) {
        setToBalance(balance);
    }

    public CurrencyPair getCurrencyPair() {
        return getActivePair();
    }

    /**
     * Ready once both currencies are chosen and a pair between them is known.
     */
    public boolean isReady() {
        // With only one side chosen this is false even when a pair would exist.
        return fromBalance != null && toBalance != null && getActivePair() != null;
    }

    public PreviewState getActivePreviewState() {
        return updatePreviewState();
    }

    public boolean hasImpactData() {
        // A stored response whose pair no longer matches the selection counts as no data, although
        // getImpactData still returns it.
        return previewResponse != null && isPreviewMatchingPair();
    }

    public OrderPreviewResponse getImpactData() {
        return previewResponse;
    }

    public boolean isImpactRequestPending() {
        return impactRequestPending;
    }

    public void requestImpact() {
        // The flag is set before the request, so a response delivered during requestPreview clears
        // it instead of being overwritten afterwards.
        impactRequestPending = true;
        requestPreview();
    }

    public void clearImpact() {
        clearPreviewResponse();
        ConverterFragment host = getHost();
        if (host != null) {
            host.clearImpactData();
        }
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Reloads the cash positions when a refresh was asked for; otherwise hands the current lists
     * to the fragment again.
     */
    public void refreshData() {
        if (needsRefresh) {
            // Cleared first, so each setNeedsRefresh(true) leads to one reload; the selection is
            // dropped before positions are fetched again.
            needsRefresh = false;
            resetSelection(false);
            refreshPositions();
        } else {
            notifyCallbacks();
        }
    }

    public void refreshPositions() {
        CashPositionsManager.INSTANCE.refresh();
        startState();
    }

    public void setManualOrderTime(Long orderTime) {
        manualOrderTime = orderTime;
    }

    public void setManualOrderTimeSupported(boolean supported) {
        manualOrderTimeSupported = supported;
    }

    public void startChart(CashBalance from, CashBalance to) {
        subscribeChart(from, to);
    }

    public void stopChart() {
        unsubscribeChart();
    }

    public void subscribeChart(CashBalance cashBalance, CashBalance cashBalance2) {
        MessageUtils.logInfo("ConverterSubscription.subscribeChart" + ": from=" + cashBalance + "; to=" + cashBalance2 + " selected=" + getActivePair());
        if (chartListener != null) {
            // The pair passed on is the active pair; the two balances are only logged.
            chartListener.onPairSelected(getActivePair());
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        ConverterFragment host = getHost();
        if (host != null) {
            host.clearImpactData();
        }
    }

    public void unsubscribeChart() {
        MessageUtils.logInfo("ConverterSubscription.unsubscribeChart" + "() selectedCurrencyPair=" + getActivePair());
        if (chartListener != null) {
            // Unsubscribing sends a null pair to the listener.
            chartListener.onPairSelected(null);
        }
    }

    @Override
    public void onFragmentBinding(ActivityHost host) {
        super.onFragmentBinding(host);
        ConverterFragment converterFragment = getHost();
        if (converterFragment != null) {
            chartListener = converterFragment.chartListener();
            // The callbacks are taken again on each binding because onFragmentUnbound clears them.
            // Choosing a 'from' currency reloads the 'to' candidates (fromCallback), and the other
            // way round.
            fromCallback = converterFragment.currencyPairListenerForTo();
            toCallback = converterFragment.currencyPairListenerForFrom();
            rateCallback = converterFragment.currencyPairDataListener();
            // Each listener fires only when the list it reloads has entries, so a fragment bound
            // before positions arrive gets no empty update here.
            if (!getToCurrencies().isEmpty()) {
                fromCallback.onComplete();
            }
            if (!getFromCurrencies().isEmpty()) {
                toCallback.onComplete();
            }

            OrderPreviewResponse orderPreviewResponse = previewResponse;

            // A pending account reset takes precedence, so a stored preview is not shown in that
            // case.
            if (needsReset) {
                needsReset = false;
                converterFragment.accountChanged(Control.getInstance().getCurrentAccount());
                converterFragment.reset();
            } else if (orderPreviewResponse != null) {
                converterFragment.showImpactData(orderPreviewResponse);
            }
            // Runs on every binding after the callbacks are in place, so its notification or
            // reload reaches this fragment.
            refreshData();
        }
    }

    @Override
    public void onFragmentUnbound(ActivityHost host) {
        super.onFragmentUnbound(host);
        // Cleared so refreshAmounts and later notifications don't call into a detached fragment;
        // onFragmentBinding sets them again.
        fromCallback = null;
        toCallback = null;
        rateCallback = null;
    }

    @Override
    public void onStart() {
        // Added before super.onStart, so an account change raised during the superclass start is
        // already heard.
        Control.getInstance().addAccountListener(accountListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        Control.getInstance().removeAccountListener(accountListener);
        super.onStop();
    }

    /**
     * A new amount on one side is shown converted on the other by the fragment's data listener.
     */
    @Override
    public void refreshAmounts(boolean fromSide) {
        // Between unbind and the next binding this is null and the amount change is not shown.
        if (rateCallback != null) {
            rateCallback.onComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetSlider();
    }

    @Override
    public void clearStateAndNotify(ActivityStateHost.AbstractState abstractState) {
        // The current state is checked before super.clearStateAndNotify runs, so the test sees the
        // state as it was when clearing began.
        if (getState() instanceof ActivityStateHost.MessageDialogState) {
            resetSlider();
        }
        super.clearStateAndNotify(abstractState);
    }

    public void resetSlider() {
        ConverterFragment host = getHost();
        if (host != null) {
            host.resetSlider();
        }
    }

    @Override
    public void onTransmitRejected() {
        // A rejected transmit only resets the slider; any stored preview stays.
        resetSlider();
    }

    @Override
    public void onPreviewResponse(OrderPreviewResponse orderPreviewResponse) {
        // Cleared before the host check, so the flag drops even when no fragment is showing.
        impactRequestPending = false;
        ConverterFragment host = getHost();
        // The impact is shown only while the fragment is added; otherwise it is kept in
        // previewResponse and shown on the next binding.
        if (host != null && host.isAdded()) {
            host.showImpactData(orderPreviewResponse);
        }
    }

    @Override
    public void onPreviewFailed(String message) {
        impactRequestPending = false;
        // The toast is shown through post rather than directly in this callback; a blank message
        // falls back to the FAILED_TO_GET_IMPACT string.
        post(new Runnable() {
            @Override
            public void run() {
                String displayMessage = CoreUtils.isNotBlank(message) ? message : AndroidResources.getString(sab.gt.app.R.string.FAILED_TO_GET_IMPACT);
                Toast.makeText(AppServices.getInstance().getContext(), displayMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
