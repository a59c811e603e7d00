/*
 * Holds an option chain screen's state across activity instances by wrapping one
 * OptionChainSubscriptionLogic, to which its getters, setters and lifecycle callbacks forward. The
 * subscription is built with a bridge to the opening activity; binding a new activity swaps in a
 * new bridge, and unbinding pauses the subscription with the departing one. The overridden
 * submitContracts() stores the chosen quote items in pending. It then returns the contracts
 * through a callback registered for the activity's intent and finishes, or falls back to the
 * add-to-watchlists sheet.
 */
package app.optionchain;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.config.AppServices;
import app.contract2.Right;
import app.contract2.SecType;
import control.ContractKey;
import control.Record;
import optionchain.OptionChain;
import optionchain.OptionChainLegData;
import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;
import app.records.RecordHolder;
import app.shared.activity.base.ActivityStateHost;
import app.contract.state.ContractSelectedParcelable;
import app.contract.state.ContractSelectorCallbacks;
import utils.ObjectVector;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import sab.gt.activity.combo.OptionChainActivity;
import sab.gt.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import sab.gt.shared.activity.combo.OptionChainRow;
import sab.gt.shared.activity.combo.OptionChainSubscriptionLogic;
import sab.gt.shared.activity.combo.OptionChainView;

public class OptionChainPage extends ActivityStateHost implements OptionChainView {

    /**
     * Created once in the constructor and never replaced; only its view bridge changes when the
     * activity changes.
     */
    public final OptionChainSubscriptionLogic subscription;
    /** The quote items of the last submitted contracts. */
    public final List pending = new java.util.ArrayList();
    /** The underlying's record the page was opened with (may be null). */
    public final Record record;

    public OptionChainPage(OptionChainActivity activity, String symbol, String exchange, String accountId, Record record) {
        // The state key comes from the activity that first opens the page.
        super(activity.createSubscriptionKey());
        this.record = record;
        // The anonymous subclass defines what happens with the contracts the user picks and when
        // legs load; the page itself is passed in as the view.
        this.subscription = new OptionChainSubscriptionLogic(this, new OptionChainActivityBridge(activity), symbol, exchange, accountId, record) {

            @Override
            public void submitContracts(ContractSelectedParcelable[] contracts) {
                // pending reflects only the latest submission, and it is filled even when no
                // activity is bound and nothing else happens.
                pending.clear();
                for (int i = 0; i < contracts.length; i++) {
                    pending.add(contracts[i].getQuoteItem());
                }

                // activity() can be null when no activity is bound; the quote items are then only
                // stored.
                final OptionChainActivity activity = OptionChainPage.this.activity();
                if (activity != null && activity.targetActivityIsDefined()) {

                    Intent intent = activity.getIntent();
                    // The intent extra identifies a callback registered with AppServices; -1 is
                    // used when the extra is absent.
                    int callbackId = intent.getIntExtra("sab.gt.intent.counter", -1);
                    ContractSelectorCallbacks callbacks = AppServices.getInstance().getCallback(callbackId);
                    if (callbacks != null) {

                        // A single contract goes to onContractChosen; any other count, zero
                        // included, goes to onContractsSelected with the whole array.
                        if (contracts.length == 1) {
                            callbacks.onContractChosen(contracts[0]);
                        } else {
                            callbacks.onContractsSelected(contracts);
                        }
                        // After the callback has the contracts, the activity reports RESULT_OK and
                        // finishes.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else{
                        // With a target activity but no registered callback, the picks fall back
                        // to the add-to-watchlists sheet, built from the same quote items as
                        // pending.
                        FragmentActivity fragmentActivity = OptionChainPage.this.activity();
                        if (fragmentActivity != null) {
                            List quoteItems = Arrays.stream(contracts).map(ContractSelectedParcelable::getQuoteItem).collect(Collectors.toList());
                          AddToWatchlistsBottomSheetDialogFragment.Companion.show(quoteItems, fragmentActivity.getSupportFragmentManager(),null);
                        }
                    }
                } else if (activity != null) {
                    // Without a target activity, the picks go straight to the add-to-watchlists
                    // sheet.
                    FragmentActivity fragmentActivity = OptionChainPage.this.activity();
                    if (fragmentActivity != null) {
                        List quoteItems = Arrays.stream(contracts).map(ContractSelectedParcelable::getQuoteItem).collect(Collectors.toList());
                        AddToWatchlistsBottomSheetDialogFragment.Companion.show(quoteItems, fragmentActivity.getSupportFragmentManager(),null);
                    }
                }

            }

            @Override
            public void onLegsLoaded(String expiry) {
                // Logged, labelled with the expiry, only when OptionChainDebugLog.debugEnabled is
                // set.
                OptionChainDebugLog.logTiming(expiry);
            }
        };
    }


    @Override
    public OptionChainActivity activity() {
        // Narrows the base activity to OptionChainActivity; an activity of any other type would
        // throw ClassCastException here.
        return (OptionChainActivity) super.activity();
    }

    public boolean isDisplayed() {
        return subscription.isDisplay();
    }

    public void resumeUpdates() {
        subscription.placeComboOrder();
    }

    public void pauseUpdates() {
        subscription.placeOrder();
    }

    public boolean changeExpiry(String expiry) {
        return subscription.changeExpiry(expiry);
    }

    public String getSymbolKey() {
        return subscription.getSymbol();
    }

    @Override
    public StrikePageTracker pageTracker() {
        return subscription.getStrikeManagerInstance();
    }

    @Override
    public RecordHolder getContract() {
        return subscription.getPrimaryStream();
    }

    @Override
    public RecordHolder getUnderlyingContract() {
        return subscription.getSecondaryStream();
    }

    @Override
    public OptionChain getQuoteSource() {
        return subscription.getSelectionState();
    }

    /**
     * True exactly when the subscription's exchange string equals the text of SecType.FUTURES.
     */
    @Override
    public boolean isSubscribed() {
        return subscription.getExchange().equals(SecType.FUTURES.toString());
    }

    @Override
    public void subscribeRow(StrikePage strikeManagerInstance, ObjectVector cccLegFieldList) {
        subscription.loadLegDetails(strikeManagerInstance, cccLegFieldList);
    }

    @Override
    public void unsubscribeRow(StrikePage manager) {
        subscription.requestStrikes(manager);
    }

    @Override
    public OptionChainRow getSelectedRow() {
        return subscription.getRow();
    }

    @Override
    public boolean applyUpdate(OptionChainLegData optionChainLegData, Right secType, String symbol, boolean permanent) {
        return subscription.updateSelection(optionChainLegData, secType, symbol, permanent);
    }

    public void refreshSubscription() {
        subscription.validateCombo();
    }

    @Override
    public boolean isRefreshing() {
        return subscription.isAllowedType();
    }

    public void clearSubscription() {
        subscription.viewQuoteDetails();
    }

    public void unsubscribe() {
        subscription.loadSettings(false);
    }

    @Override
    public void setUnderlyingContract(RecordHolder secondSubscription) {

        subscription.setPrimaryStream(secondSubscription);
    }


    public void stopSubscription() {
        subscription.addToWatchlist();
    }

    /** The underlying's market data comes as snapshots only (as the order entry reads its availability). */
    public boolean isSnapshotMode() {
        // A page opened without a record is never in snapshot mode.
        return record != null && ContractKey.isSnapshotOnly(record.getMarketDataAvailability());
    }

    @Override
    public boolean isConnected() {
        return subscription.isActive();
    }

    @Override
    public boolean isLoading() {
        return subscription.isEnabled();
    }

    @Override
    public void setLoading(boolean b) {
        subscription.setEnabled(b);
    }

    @Override
    public void setContract(RecordHolder firstSubscription) {
        subscription.setSecondaryStream(firstSubscription);
    }

    @Override
    public void setStatus(String label) {
        subscription.changeSymbol(label);
    }

    public String getUnderlying() {
        return subscription.getFailureMessage();
    }

    public  void attachActivity(OptionChainActivity activity) {
        // A new bridge is set so that the screen's subscribe() (subscription.onResume) reaches the new activity.
        this.subscription.setView(new OptionChainActivityBridge(activity));

    }

    /**
     * Hands the departing activity to the subscription's onPause.
     */
    public void pauseSubscription(OptionChainActivity activity) {
        subscription.onPause(activity);
    }

    @Override
    public boolean isRowPresent(String exchange) {
        return subscription.setSelectedExchange(exchange);
    }

    @Override
    public OptionChainSubscriptionLogic.OnFailAction getFailAction() {
        return subscription.getOnFailAction();
    }

    @Override
    public boolean isRowReady(boolean show) {
        return subscription.setActive(show);
    }

    /**
     * Resuming resubscribes and onPause() unsubscribes, both through the subscription.
     */
    @Override
    public void onResume() {
        subscription.resubscribe();
    }

    /**
     * Binding and unbinding come from the base class; both cast the activity to
     * OptionChainActivity.
     */
    @Override
    public void onActivityBinding(Activity activity) {
        attachActivity((OptionChainActivity) activity);
    }

    @Override
    public void onActivityUnbound(Activity activity) {
        pauseSubscription((OptionChainActivity) activity);
    }

    @Override
    public void onPause() {
        subscription.unsubscribe();
    }

    @Override
    public void onActivityDestroyed() {
        // The base class is notified first, and then the subscription's removeRefresh() runs.
        super.onActivityDestroyed();
        subscription.removeRefresh();
    }
}
