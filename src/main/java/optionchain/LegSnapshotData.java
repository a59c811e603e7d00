/*
 * Holds one leg's market snapshot: last, change, bid, ask, sizes, greeks, time value and data
 * availability, all read from a field store in the constructor and final afterwards. Every value
 * but the underlying price is kept as text, so no parsing or number checks happen here, and the
 * getters return values unchanged.
 */
package optionchain;

import fix.tag.FieldTags;

import fix.message.SettingsStore;

public class LegSnapshotData {
    public final String last;
    public final String change;
    public final String bid;
    public final String ask;
    public final String delta;
    public final String gamma;
    public final String vega;
    public final String theta;
    public final String bidSize;
    public final String askSize;
    public final String marketDataAvailability;
    /**
     * The only numeric field: FieldTags.UNDERLYING_PRICE yields a Double, boxed, so null is
     * possible.
     */
    public final Double underlyingPrice;
    public final String timeValue;

    public LegSnapshotData(SettingsStore fields) {
        last = FieldTags.LAST.get(fields);
        change = FieldTags.CHANGE.get(fields);
        bid = FieldTags.BID.get(fields);
        ask = FieldTags.ASK.get(fields);
        // Delta alone is read through getString rather than get.
        delta = FieldTags.DELTA.getString(fields);
        gamma = FieldTags.GAMMA.get(fields);
        vega = FieldTags.VEGA.get(fields);
        theta = FieldTags.THETA.get(fields);
        bidSize = FieldTags.BID_SIZE.get(fields);
        askSize = FieldTags.ASK_SIZE.get(fields);
        marketDataAvailability = FieldTags.MKT_DATA_AVAILABILITY.get(fields);
        underlyingPrice = FieldTags.UNDERLYING_PRICE.get(fields);
        timeValue = FieldTags.TIME_VALUE.get(fields);
    }

    public String getAsk() {
        return ask;
    }

    public String getAskSize() {
        return askSize;
    }

    public String getBid() {
        return bid;
    }

    public String getBidSize() {
        return bidSize;
    }

    public String getChange() {
        return change;
    }

    public String getDelta() {
        return delta;
    }

    public String getGamma() {
        return gamma;
    }

    public String getLast() {
        return last;
    }

    public String getVega() {
        return vega;
    }

    public String getTimeValue() {
        return timeValue;
    }

    public String getTheta() {
        return theta;
    }

    /**
     * Returns the boxed value, so a caller that unboxes it must check for null first.
     */
    public Double getUnderlyingPrice() {
        return underlyingPrice;
    }

    public String getMarketDataAvailability() {
        return marketDataAvailability;
    }

    @Override
    public String toString() {
        // Prints a subset only: gamma, vega, theta and the underlying price are left out, and a
        // missing value prints as null.
        return "LegSnapshotData[" +
                "last=" + last +
                ", change=" + change +
                ", bid=" + bid +
                ", ask=" + ask +
                ", delta=" + delta +
                " askSize=" + askSize +
                ", bidSize=" + bidSize +
                "m_mktDataAvailability=" + marketDataAvailability +
                ", timeValue=" + timeValue +
                ']';
    }
}
