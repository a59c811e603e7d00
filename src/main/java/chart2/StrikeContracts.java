/*
 * One strike row of an expiration: the strike text with its call and put contract strings, plus
 * strikeValue, which is the strike parsed as a double for numeric use.
 */
package chart2;

import utils.MessageUtils;

public class StrikeContracts {
    public final String strike;
    public final String call;
    public final String put;
    public Double strikeValue;

    public StrikeContracts(String strike, String call, String put) {
        this.strike = strike;
        this.call = call;
        this.put = put;
        try {
            // A non-numeric strike such as "abc" is logged and leaves strikeValue null, so callers
            // of getStrikeValue must handle null.
            strikeValue = Double.parseDouble(strike);
        } catch (NumberFormatException nfe) {
            strikeValue = null;
            MessageUtils.logError("Strike value is not a double number");
        }
    }

    public String getCall() {
        return call;
    }

    public String getPut() {
        return put;
    }

    public String getStrike() {
        return strike;
    }

    public Double getStrikeValue() {
        return strikeValue;
    }

    @Override
    public String toString() {
        return "OptionChainStrikeContractsData{" +
                "strike='" + strike + '\'' +
                ", call='" + call + '\'' +
                ", put='" + put + '\'' +
                '}';
    }
}
