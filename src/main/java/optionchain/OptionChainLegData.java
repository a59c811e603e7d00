/*
 * Mutable record for one row of an option chain: contract identity, quote text and the selection
 * side. Only the strike is fixed at construction; every other field starts null and is filled
 * through setters. OptionChain and OptionChainSelectedLeg read the conidex, prices and multiplier
 * from it, and write selectedSide as legs are added or removed or the builder closes.
 */
package optionchain;

import control.SecurityEventType;

public final class OptionChainLegData {

    /**
     * Null marks a leg without a strike. OptionChainSelectedLeg then gives it contract size 100,
     * an empty display expiry and the stock label, and the premium skips it when choosing a
     * multiplier.
     */
    public final String strike;
    /**
     * Key for OptionChain.indexOfLegConid; it must be non-null before the leg is toggled into a
     * chain.
     */
    public String legConidex;
    public String exchange;
    public String description;
    public String currency;
    public String tradingClass;
    public String expiry;
    public String lastTradeDate;
    /**
     * Text parsed strictly as a double by OptionChainSelectedLeg.getMultiplier; empty counts as no
     * multiplier.
     */
    public String multiplier;

    /**
     * Price text: a buy reads askPrice, any other side reads bidPrice, and lastPrice fills in when
     * that is empty. Anything up to the price marker is dropped before parsing.
     */
    public String lastPrice;
    public String bidPrice;
    public String askPrice;
    public String volume;
    public String openInterest;
    public Double impliedVolatility;

    /**
     * Null means not selected, which OptionChainSelectedLeg reads as UNKNOWN.
     */
    public SecurityEventType selectedSide;
    public String marketDataType;

    public OptionChainLegData(String strike) {
        this.strike = strike;
    }


    public void setSelectedSide(SecurityEventType selectedSide) {
        this.selectedSide = selectedSide;
    }

    public String getStrike() {
        return strike;
    }


    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getLastTradeDate() {
        return lastTradeDate;
    }

    public void setLastTradeDate(String lastTradeDate) {
        this.lastTradeDate = lastTradeDate;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getAskPrice() {
        return askPrice;
    }

    public void setAskPrice(String askPrice) {
        this.askPrice = askPrice;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTradingClass() {
        return tradingClass;
    }

    public void setTradingClass(String tradingClass) {
        this.tradingClass = tradingClass;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getOpenInterest() {
        return openInterest;
    }

    public void setOpenInterest(String openInterest) {
        this.openInterest = openInterest;
    }

    public Double getImpliedVolatility() {
        return impliedVolatility;
    }

    public void setImpliedVolatility(Double impliedVolatility) {
        this.impliedVolatility = impliedVolatility;
    }

    /**
     * True only when the strike passed to the constructor was null; an empty string still counts
     * as a strike.
     */
    public boolean isNoStrike() {
        return strike == null;
    }

    public String getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(String lastPrice) {
        this.lastPrice = lastPrice;
    }

    public String getLegConidex() {
        return legConidex;
    }

    @Override
    public String toString() {
        return "OptionChainLegData[" +
                "strike=" + strike +
                ", legConidex=" + legConidex +
                ", selectedSide=" + selectedSide +
                ']';
    }

    public void setLegConidex(String legConidex) {
        this.legConidex = legConidex;
    }

    public String getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(String legMultiplier) {
        this.multiplier = legMultiplier;
    }

    public String getMarketDataType() {
        return marketDataType;
    }

    public void setMarketDataType(String marketDataType) {
        this.marketDataType = marketDataType;
    }

    public SecurityEventType getSelectedSide() { return selectedSide;     }
}
