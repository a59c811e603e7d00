/*
 * Holds one strike row of an option chain with a call side and a put side, each stored twice. One
 * copy is an OptionChainLegData reached through sideFor, which the set and get methods write and
 * read. The other is an ApiMessage that mergeRowData builds up and getCellText reads by fix tag. A
 * STATE value tracks the market-data request for the row. A row with an empty strike starts as
 * RECEIVED instead of NOT_REQUESTED.
 */
package sab.gt.shared.activity.combo;

import app.config.ColumnTitleProvider;

import text.CoreUtils;

import app.tablemodel.ListItem;

import optionchain.OptionChainLegData;

import app.shared.columnchooser.ToggleState;

import utils.MessageUtils;

import fix.message.ApiMessage;

/**
 * One strike row in the option chain.
 */
public class OptionChainRow extends ListItem implements ColumnTitleProvider {
    private final String strike;

    public enum STATE {
        NOT_REQUESTED, REQUESTED,RECEIVED_PARTIALLY, RECEIVED
    }

    private final OptionChainLegData callSide;
    private final OptionChainLegData putSide;

    private final ApiMessage putData;
    private final ApiMessage callData;

    /**
     * Moved by setState, resetRequested and toggleReceived; nothing in this class sets REQUESTED
     * itself.
     */
    private STATE state = STATE.NOT_REQUESTED;

    public OptionChainRow(String strike) {
        this.strike = strike;

        callSide = new OptionChainLegData(strike);
        putSide = new OptionChainLegData(strike);

        putData = new ApiMessage("");
        callData = new ApiMessage("");
        if (CoreUtils.isEmpty(strike)) state = STATE.RECEIVED;
    }

    /**
     * Each setter and getter picks the leg with isCall: true gives the call side, false gives the
     * put side.
     */
    public void setBid(String data, boolean isCall) {
        sideFor(isCall).setMultiplier(data);
    }
    public void setAsk(String data, boolean isCall) {
        sideFor(isCall).setMarketDataType(data);
    }
    public void setLastPrice(String data, boolean isCall) {
        sideFor(isCall).setExpiry(data);
    }

    public void setVolume(String data, boolean isCall) {
        sideFor(isCall).setLastTradeDate(data);
    }
    public void setOpenInterest(String data, boolean isCall) {
        sideFor(isCall).setExchange(data);
    }


    public STATE getState() {
        return this.state;
    }
    public void setState(STATE state) {
        this.state = state;
    }

    public String getStrike() {
        return this.strike;
    }
    /**
     * Only REQUESTED goes back to NOT_REQUESTED, so a row that has received data keeps its state.
     */
    public void resetRequested() {
        if (this.state == STATE.REQUESTED) this.state = STATE.NOT_REQUESTED;
    }

    /**
     * Updates build up in the message created by the constructor, and getCellText reads them back.
     */
    public void mergeRowData(ApiMessage mktDataEvent, boolean isCall) {
        if (isCall) {
            this.callData.mergeFrom(mktDataEvent);
        } else {
            this.putData.mergeFrom(mktDataEvent);
        }
    }

    /**mktData LegData*/

    public String getBid(boolean isCall){
        return sideFor(isCall).getAskPrice();
    }
    public String getAsk(boolean isCall){
        return sideFor(isCall).getMarketDataType();
    }

    public String getLastPrice(boolean isCall){
        return sideFor(isCall).getBidPrice();
    }
    public String getVolume(boolean isCall){
        return sideFor(isCall).getCurrency();
    }
    public String getOpenInterest(boolean isCall){
        return sideFor(isCall).getTradingClass();
    }
    public String getImpliedVol(boolean isCall){
            return sideFor(isCall).getVolume();
    }

    public String getDelta(boolean isCall){
        return sideFor(isCall).getOpenInterest();
    }
    public Double getGamma(boolean isCall){
        return sideFor(isCall).getImpliedVolatility();
    }
    public String getTheta(boolean isCall){
        return sideFor(isCall).getLastPrice();
    }
    public OptionChainLegData sideFor(boolean isCall) {
        return isCall ? callSide : putSide;
    }

    public String getVega(boolean isCall){
        return sideFor(isCall).getMarketDataType();
    }

    public String getHigh(boolean isCall){
        return sideFor(isCall).getExpiry();
    }
    public String getLow(boolean isCall){
        return sideFor(isCall).getLastTradeDate();
    }
    public String getClose(boolean isCall){
        return sideFor(isCall).getExchange();
    }

    public boolean hasValidStrike() {
        // if strike is empty the this is short circuit, so check for empty
        return CoreUtils.isEmpty(strike);
    }

    /**
     * Returns the field for the given fix tag from the call or the put data.
     *
     * @param fixTag the protocol fix tag of the field to return
     * @param params additional parameters, particularly showing call or put
     * @return the field text of the call or put data
     */

    @Override
    public String getCellText(int fixTag, ToggleState params) {
        // A null params is logged but does not stop the lookup; it falls through to the put data.
        if (params == null) {
            MessageUtils.logError("OptionChainRow.getFixValue: params is undefined.");
        }

        // A checked toggle reads the call data; an unchecked or null toggle reads the put data.
        ApiMessage data = (params != null && params.isChecked()) ?
                callData : putData;

        return data.getField(fixTag);
    }

    /**
     * For example, from REQUESTED a first call gives RECEIVED_PARTIALLY and a second gives
     * RECEIVED; a third call from RECEIVED goes back to RECEIVED_PARTIALLY.
     */
    public void toggleReceived() {
        if (getState() == STATE.RECEIVED_PARTIALLY) {
            setState(STATE.RECEIVED);
        } else {
            setState(STATE.RECEIVED_PARTIALLY);
        }
    }

    public void setHigh(String data, boolean isCall) {
        sideFor(isCall).setAskPrice(data);
    }
    public void setLow(String data, boolean isCall) {
        sideFor(isCall).setDescription(data);
    }
    public void setClose(String data, boolean isCall) {
        sideFor(isCall).setBidPrice(data);
    }


    @Override
    public String toString() {
        // Prints the merged call and put messages, not the leg objects.
        return "OptionChainRow[strike=" + strike + "] [CALL:" + callData + "] [PUT:" + putData + "]";
    }


    public void setImpliedVol(String data, boolean isCall) {
        sideFor(isCall).setCurrency(data);
    }

    public void setDelta(String data, boolean isCall) {
        sideFor(isCall).setTradingClass(data);
    }

    public void setGamma(String data, boolean isCall) {
        sideFor(isCall).setVolume(data);
    }

    public void setTheta(String data, boolean isCall) {
        sideFor(isCall).setOpenInterest(data);
    }

    /**
     * Unlike the other setters this takes a Double, matching the leg's Double getter used by
     * getGamma.
     */
    public void setVega(Double data, boolean isCall) {
        sideFor(isCall).setImpliedVolatility(data);
    }

    public void  setOpenPrice(String data, boolean isCall) {
        sideFor(isCall).setLastPrice(data);
    }

    public void setPrevClose(String data, boolean isCall) {
        sideFor(isCall).setLegConidex(data);
    }


}
