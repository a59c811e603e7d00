/*
 * Declares what an option chain screen offers to code that drives it: its underlying and option
 * contracts, the selected row, loading, status, connection and refresh state, and subscription of
 * strike pages through a StrikePageTracker. It also returns the OptionChain quote source and a
 * fail action from OptionChainSubscriptionLogic, and takes leg updates through applyUpdate.
 */
package sab.gt.shared.activity.combo;

import app.records.RecordHolder;

import app.optionchain2.StrikePage;
import app.optionchain2.StrikePageTracker;

import app.contract2.Right;

import optionchain.OptionChain;
import optionchain.OptionChainLegData;

import utils.ObjectVector;

public  interface OptionChainView {
    String getUnderlying();

    void setContract(RecordHolder contract);

    RecordHolder getContract();

    void setUnderlyingContract(RecordHolder contract);

    RecordHolder getUnderlyingContract();

    OptionChainRow getSelectedRow();
    void setStatus(String status);


    void setLoading(boolean loading);
    boolean isLoading();

    boolean isConnected();

    public boolean isSubscribed();

    /**
     * Subscribes one strike page with the given tick list; unsubscribeRow takes the same page.
     */
    public void subscribeRow(StrikePage page, ObjectVector tickList);

    public void unsubscribeRow(StrikePage page);

    StrikePageTracker pageTracker();

    boolean isRowPresent(String identifier);
    /**
     * Readiness is asked for one side at a time: true for the call side, false for the put side.
     */
    boolean isRowReady(boolean isCall);

    OptionChain getQuoteSource();

    OptionChainSubscriptionLogic.OnFailAction getFailAction();

    boolean applyUpdate(OptionChainLegData record, Right right, String fieldText, boolean b);

    boolean isRefreshing();
}
