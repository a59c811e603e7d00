/*
 * Presenter that owns the order-entry editor for one ticket. The constructor builds an
 * OrderBuilder from the contract record, side, overnight permission, peg, order type, basis price
 * and basis type, wraps it in an ImpactOrderFragment and registers that as the edit fragment.
 * Nearly every call then forwards to that editor. The link back to the UI goes through callbacks:
 * a new ImpactOrderEditCallbacks is installed at construction and again whenever a host attaches.
 * startState and stopState pair up account updates, editor start and stop, and the
 * recurring-investment listener.
 */
package sab.gt.impact.orders;

import account.Account;

import control.Record;

import app.records.RecordHolder;

import orders.OrderRulesType;
import orders.OrderTypeToken;

import org.json.JSONObject;

import app.activity.base.ActivityHost;
import app.shared.activity.orders.BaseOrderEditPresenter;
import app.shared.activity.orders.OrderMessageListener;
import app.shared.activity.orders.OrderBuilder;
import app.orders.editors.ImpactOrderFragment;
import app.net.ServiceResponse;
import app.shared.recurringinvestment.RecurringInvestmentManager;

public class ImpactOrderSubscription extends BaseOrderEditPresenter
        implements OrderMessageListener {

    /**
     * The editor built in the constructor. It is final, so it stays the same while fragments are
     * swapped through attachFragment.
     */
    public final ImpactOrderFragment presenter;
    /**
     * Plain flag behind setDismissed and isDismissed; nothing in this class acts on it.
     */
    public boolean dismissed;

    public ImpactOrderSubscription(
            final ImpactOrderEditFragment fragment,
            final Record contractRecord,
            final char side,
            final boolean allowOvernightTrading,
            final String peggedTo,
            final OrderTypeToken orderType,
            final Double orderBasisPrice,
            final String basisType
    ) {
        // The key comes from the fragment that opens the ticket, before any editor exists.
        super(fragment.createSubscriptionKey());
        final ImpactOrderEditCallbacks callbacks = new ImpactOrderEditCallbacks(fragment);
        // This subscription fills the first two builder arguments and the callbacks fill the
        // third, so the builder can reach both the presenter side and the fragment.
        final OrderBuilder builder = new OrderBuilder(this, this, callbacks)
                .withRecord(contractRecord)
                .withCharacter(side)
                .withAllowOvernightTrading(allowOvernightTrading)
                .withPeggedTo(peggedTo)
                .withOrderType(orderType)
                .withPrice(orderBasisPrice)
                .withBasisType(basisType);
        presenter = new ImpactOrderFragment(builder, callbacks);
        setEditFragment(presenter);
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    @Override public RecordHolder getDefaultOrderState() {
       return presenter.getDefaultOrderState();
    }

    @Override public void setDefaultOrderState(RecordHolder holder) {
       presenter.setDefaultOrderState(holder);
    }
    @Override public void onClose() { presenter.close(); }
    @Override public Account getAccount() { return presenter.getAccount(); }
    public ServiceResponse currentPreview() { return presenter.currentPreview(); }
    public void selectAccount(Long layoutKey, boolean supportReset) {
        presenter.selectAccount(layoutKey, supportReset);
    }

    public boolean isDismissed() { return dismissed; }
    public boolean isReady() { return presenter.isReady(); }

    /**
     * Always passes false to the editor's refreshView.
     */
    @Override public void refreshView() { presenter.refreshView(false); }
    @Override public void requestOrderUpdate(Long orderReferenceKey, Long acctReferenceKey, boolean keepActiveState) {
        presenter.requestOrderUpdate(orderReferenceKey, acctReferenceKey, keepActiveState);
    }
    public void setDismissed(boolean dismissed) { this.dismissed = dismissed; }
    public void clearDraft() { presenter.clearDraft(); }

    public void reloadOrder() {
        presenter.reloadOrder();
    }

    public void setStatusText(String text) {
        // The text goes to the editor's loadRecord rather than being shown here.
        presenter.loadRecord(text);
    }

    public void attachFragment(ImpactOrderEditFragment fragment) {
        // Installs new callbacks so that later editor calls reach this fragment; the earlier
        // callbacks object still points at the previous fragment.
        this.presenter.setCallbacks(new ImpactOrderEditCallbacks(fragment));
    }

    @Override
    public Record getRecord() {
        return presenter.getRecord();
    }

    @Override
    public void detachHost(ActivityHost host) {
        super.detachHost(host);
    }

    @Override
    public boolean supportsCostReport() {
       return true;
    }

    @Override
    public void clearFailedOrderState() {
       // Clears both the failed-order state and the recorded errors.
       presenter.clearFailedOrder();
       presenter.clearErrors();
    }

    @Override
    public void applyOrderStatus(Long orderReferenceKey, Long acctReferenceKey, String orderDisposition) {
       presenter.applyOrderStatus(orderReferenceKey, acctReferenceKey, orderDisposition);
    }

    @Override
    public String loggerName() {
        return "ImpactOrderSubscription";
    }

    @Override
    public void onOrderRules(OrderRulesType ruleType, JSONObject rule) {
       presenter.onOrderRules(ruleType, rule);
    }

    @Override
    public void onHostAttached(ActivityHost host) {
        // The cast requires every attached host to be an ImpactOrderEditFragment; any other host
        // throws ClassCastException. Callbacks are rebound before the editor binds the fragment.
        final ImpactOrderEditFragment fragment = (ImpactOrderEditFragment) host;
        this.attachFragment(fragment);
        this.presenter.bindFragment(fragment);
    }

    @Override
    public void startState() {
        // Order on start: super first, then account updates, then the editor start, then the
        // recurring listener.
        super.startState();

        subscribeAccountUpdates();
        presenter.start();

        RecurringInvestmentManager.getInstance().addListener(recurringListener);
    }

    @Override
    public void stopState() {
        // Stops in the reverse order of startState, with super last.
        unsubscribeAccountUpdates();
        presenter.stop();

        RecurringInvestmentManager.getInstance().removeListener(recurringListener);

      super.stopState();
    }
}
