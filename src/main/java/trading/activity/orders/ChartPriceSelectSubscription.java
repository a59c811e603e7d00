/*
 * Shows a chart in price-select mode, whose state handler is a ChartSubscription. When the record
 * allows chart trading, it also gives the chart an orders list model that is bound to an account.
 * The constructor builds that model and hands it to the chart. startState binds the account before
 * the base state starts; stopState, account changes and activity attach reset or refresh the
 * model. A new state handler can copy saved state from the contract-details chart on the page
 * named in its key, when that chart exists.
 */
package trading.activity.orders;

import android.app.Activity;
import android.os.Bundle;

import account.Account;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import orders.list.FilteredOrdersLogic;

import app.activity.base.ActivityHost;
import app.activity.base.BaseActivity;
import app.activity.contractdetails2.ContractDetailsSubscription2;
import app.shared.activity.base.ActivityStateHandler;
import app.shared.activity.base.BaseSubscription;
import app.shared.activity.base.ChartSubscription;
import app.shared.activity.base.StatefulActivityHolder;
import app.shared.chart.ChartTraderModel;
import app.shared.chart.ChartView;

import app.orders.ui.RefreshableList;

import text.CoreUtils;

public class ChartPriceSelectSubscription extends StatefulActivityHolder {

    /**
     * Null when the record does not allow chart trading; every helper below checks for null first,
     * so in that case they do nothing.
     */
    public final RefreshableList chartModel;
    public Account account;
    /**
     * Static and shared by all instances; each model gets its own ArrayList copy of it at
     * construction, so later changes to this list do not reach models already built.
     */
    public static final List jaltaVio = new ArrayList();
    public boolean active;

    public ChartPriceSelectSubscription(Record record, BaseSubscription.SubscriptionKey key) {
        super(key);
        // Relies on super(key) having installed a ChartSubscription as the state handler; any
        // other handler type makes the cast in getChartBase throw.
        final ChartSubscription base = getChartBase();
        base.setKeyData(record.getStreamKey(), record);
        if (ChartTraderModel.isChartTraderAvailable(record)) {
            chartModel = new RefreshableList(record.contract(), new ArrayList(jaltaVio)) {
                @Override
                public String getModelName() {
                    return "ChartPriceSelectSubscription.ContractJaltaVioTableModel";
                }

                @Override
                public long getStableKey() {
                    // OR only sets bits, so the result is the inherited key with the 0x1800000
                    // bits forced on; bits already set in the inherited key stay set.
                    return super.getStableKey() | 0x1800000L;
                }

                @Override
                public String getSearchText() {
                    return "ps";
                }
            };
            ((FilteredOrdersLogic)chartModel.getLogic()).setEnabled(false);
            base.setOrdersModel(chartModel);
        } else {
            chartModel = null;
        }
    }

    private void bindAccount() {
        // Binds only while the model has not started; once it has, account changes go through
        // resumeChart instead. A null account falls back to the control's current account.
        if (chartModel != null && !chartModel.isStarted()) {
            if (account == null) {
                account = Control.getControl().getCurrentAccount();
            }
            chartModel.setAccount(account);
        }
    }

    private void stopChart() {
        if (chartModel != null) {
            chartModel.reset();
        }
    }

    private void resumeChart() {
        if (chartModel != null && chartModel.isStarted()) {
            chartModel.onRefresh();
        }
    }

    @Override
    public ActivityStateHandler createStateHandler() {
        return null;
    }

    @Override
    public ActivityStateHandler createStateHandlerForKey(BaseSubscription.SubscriptionKey key) {
        // The cast throws for any key that is not a ChartPriceSelectKey. A page index of -1 skips
        // the lookup, and a missing subscription leaves savedState null, so the new chart starts
        // without saved state.
        final ChartPriceSelectKey chartKey = (ChartPriceSelectKey) key;
        Bundle savedState = null;
        final int index = ChartPriceSelectKey.getPageIndex(chartKey);
        if (index != -1) {
            // reuse the saved state of the contract details chart on that page
            final ChartSubscription base = ContractDetailsSubscription2.findSubscription(index);
            if (base != null) {
                savedState = base.getSavedState();
            }
        }
        final ChartView.Mode priceSelect = ChartView.Mode.priceSelect;
        final ChartSubscription r = new ChartSubscription(this, true, priceSelect);
        if (savedState != null) {
            r.setSavedState(savedState);
        }
        return r;
    }

    public void attachActivity(BaseActivity activity) {
        // Calls the base version directly: onActivityResumed in this class forwards here, so
        // calling it would recurse without end.
        super.onActivityResumed(activity);
        stopChart();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        attachActivity((BaseActivity) activity);
    }

    @Override
    public void onAttachTo(ActivityHost dataHost) {
        super.onAttachTo(dataHost);
        stopChart();
    }

    public ChartSubscription getChartBase() {
        return (ChartSubscription) getStateHandler();
    }

    public void setAccount(Account account) {
        // An equal account changes nothing. Otherwise a started model is refreshed first, then the
        // field is replaced, and bindAccount applies the new account only if the model has not
        // started.
        if (!CoreUtils.objectsEqual(this.account, account)) {
            resumeChart();
            this.account = account;
            bindAccount();
        }
    }

    @Override
    public void startState() {
        // The account is bound before the base state starts, so the model already has one when the
        // state begins.
        bindAccount();
        super.startState();
    }

    @Override
    public void stopState() {
        super.stopState();
        resumeChart();
    }

    public static final class ChartPriceSelectKey extends BaseSubscription.SubscriptionKey {

        public final int pageIndex;

        public ChartPriceSelectKey(BaseSubscription.SubscriptionKey key, int index) {
            super(key);
            pageIndex = index;
        }

        /**
         * Static accessor used by createStateHandlerForKey; it gives the same value as reading
         * pageIndex directly.
         */
        public static int getPageIndex(ChartPriceSelectKey key) {
            return key.pageIndex;
        }
    }
}
