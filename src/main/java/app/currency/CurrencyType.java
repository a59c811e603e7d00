package app.currency;

import app.shared.util.ContractUiUtils;

/**
 * Currency identified by symbol; ordering is by symbol only.
 */
public class CurrencyType implements Comparable {
    public final String symbol;
    public final String displayName;
    public Integer conid;
    /** The currency's order size increment, once CurrencyIncrementManager has fetched it; null before. */
    public Integer increment;

    public CurrencyType(String currencyName) {
        this.symbol = currencyName;
        // Display name is fixed at construction from the symbol.
        this.displayName = ContractUiUtils.formatDisplayName(currencyName);
    }

    public int compareByName(CurrencyType currency) {
        // Plain string order, so it is case sensitive.
        return symbol.compareTo(currency.getSymbol());
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public Integer getConid() {
        return this.conid;
    }

    public void setConid(Integer conid) {
        this.conid = conid;
    }

    public Integer getIncrement() {
        return this.increment;
    }

    /** The order size increment (the same value as getIncrement; the converter's amount steps). */
    public Integer getSizeIncrement() {
        return this.increment;
    }

    public void setIncrement(Integer increment) {
        this.increment = increment;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByName((CurrencyType) o);
    }
}
