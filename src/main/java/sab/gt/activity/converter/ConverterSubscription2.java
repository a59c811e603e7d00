package sab.gt.activity.converter;

import account.Account;
import account.AccountListener;

import android.widget.Toast;

import app.compat.AndroidResources;

import app.config.AppServices;

import control.Control;

import app.converter.ConverterActivity2;

import app.currency.CashBalance;
import app.currency.CurrencyPair;

import impact.state.OrderPreviewRequest.OrderPreviewResponse;

import app.activity.base.ActivityHost;
import app.shared.activity.base.ActivityStateHost;
import app.shared.activity.base.BaseSubscription;

import text.CoreUtils;

import utils.MessageUtils;

/**
 * Adds chart selection, account-change handling and impact display to ConverterSubscription, and
 * drives a ConverterFragment host.
 */
public class ConverterSubscription2 extends ConverterSubscription {

    public ConverterActivity2 chartData;
    public ChartListener chartListener;

    public AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account) {
            // With no fragment bound, the reset is recorded in needsReset and run on the next
            // fragment binding.
            ConverterFragment converterFragment = getHost();
            if (converterFragment != null) {
                converterFragment.accountChanged(account);
                converterFragment.reset();
            } else {
                needsReset = true;
            }
            notifyUpdated();
        }
    };

    public interface ChartListener {
        void onPairSelected(CurrencyPair currencyPair2);
    }

    public boolean needsReset;

    public ConverterSubscription2(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public ConverterFragment getHost() {
        return (ConverterFragment) super.getHost();
    }

    public ConverterActivity2 getChartData() {
        return chartData;
    }

    public void setChartData(ConverterActivity2 converterActivityChartData) {
        chartData = converterActivityChartData;
        onDataChanged(converterActivityChartData);
    }

    public void subscribeChart(CashBalance cashBalance, CashBalance cashBalance2) {
        MessageUtils.logInfo("ConverterSubscription.subscribeChart" + ": from=" + cashBalance + "; to=" + cashBalance2 + " selected=" + selectedPair);
        if (chartListener != null) {
            // The pair passed on is selectedPair; the two balances are only logged.
            chartListener.onPairSelected(selectedPair);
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
        MessageUtils.logInfo("ConverterSubscription.unsubscribeChart" + "() selectedCurrencyPair=" + selectedPair);
        if (chartListener != null) {
            chartListener.onPairSelected(null);
        }
    }

    @Override
    public void onFragmentBinding(ActivityHost host) {
        super.onFragmentBinding(host);
        ConverterFragment converterFragment = getHost();
        if (converterFragment != null) {
            chartListener = converterFragment.chartListener();
            // The listeners are taken again on each binding because onFragmentUnbinding sets the
            // to and from listeners to null.
            toListener = converterFragment.currencyPairListenerForTo();
            fromListener = converterFragment.currencyPairListenerForFrom();
            pairDataListener = converterFragment.currencyPairDataListener();
            if (!fromCurrencies.isEmpty()) {
                fromListener.refresh();
            }
            if (!toCurrencies.isEmpty()) {
                toListener.refresh();
            }

            OrderPreviewResponse orderPreviewResponse = lastImpact;

            // A pending reset wins over showing the last impact, so impact data from the old
            // account is not shown.
            if (needsReset) {
                needsReset = false;
                converterFragment.accountChanged(Control.getInstance().getCurrentAccount());
                converterFragment.reset();
            } else if (orderPreviewResponse != null && host instanceof ConverterFragment) {
                converterFragment.showImpactData(orderPreviewResponse);
            }
            // refreshData runs on every binding, whichever branch was taken above.
            refreshData();
        }
    }

    @Override
    public void onFragmentUnbinding(ActivityHost host) {
        super.onFragmentUnbinding(host);
        toListener = null;
        fromListener = null;
    }

    @Override
    public void onStart() {
        // The listener is added before the base start runs and removed before the base stop runs.
        Control.getInstance().addAccountListener(accountListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        Control.getInstance().removeAccountListener(accountListener);
        super.onStop();
    }

    @Override
    public void onAmountTypeChanged(boolean fromField) {
        if (fromField) {
            // Switching the amount type resets the affected field to 1.0: the amount for the from
            // field, the rate otherwise.
            applyAmount(Double.valueOf(1.0d));
        } else {
            applyRate(Double.valueOf(1.0d));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        resetSlider();
    }

    @Override
    public void clearStateAndNotify(ActivityStateHost.AbstractState abstractState) {
        // The state is checked before the base call clears it, so the slider resets only when a
        // message dialog was showing.
        if (getState() instanceof ActivityStateHost.MessageDialogState) {
            resetSlider();
        }
        super.clearStateAndNotify(abstractState);
    }

    @Override
    public void resetSlider() {
        ConverterFragment host = getHost();
        if (host != null) {
            host.resetSlider();
        }
    }

    @Override
    public void onImpactReceived(OrderPreviewResponse orderPreviewResponse) {
        ConverterFragment host = getHost();
        // The impact is shown only while the fragment is added and this subscription is attached;
        // otherwise it is dropped.
        if (host != null && host.isAdded() && isAttached()) {
            host.showImpactData(orderPreviewResponse);
        }
    }

    @Override
    public void onImpactError(String message) {
        // The toast is posted rather than shown directly, so this method may be called off the
        // main thread.
        post(new Runnable() {
            @Override
            public void run() {
                String displayMessage = CoreUtils.isBlank(message) ? message : AndroidResources.getString(sab.gt.app.R.string.FAILED_TO_GET_IMPACT);
                Toast.makeText(AppServices.getInstance().getContext(), displayMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
